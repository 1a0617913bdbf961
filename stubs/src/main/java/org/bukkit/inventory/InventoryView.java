// Stand-in of Paper 1.21.1's org.bukkit.inventory.InventoryView (an interface in 1.21; only what TelbeZa and the stand-in events call); not the real API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** Legacy form with '§' codes. */
    String getTitle();

    Component title();

    /** The inventory a raw slot belongs to (top first, then the player's 36 storage slots); null outside. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside getInventory(rawSlot). */
    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);

    int countSlots();

    void close();
}
