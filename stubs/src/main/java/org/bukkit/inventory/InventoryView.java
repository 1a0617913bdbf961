// Stand-in of Paper 1.21.1's org.bukkit.inventory.InventoryView (an interface in 1.21; only what TelbeZa and the stand-in events call); not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    HumanEntity getPlayer();

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}
