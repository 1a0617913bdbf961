// Stand-in of Paper 1.21.1's org.bukkit.entity.HumanEntity (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Unlike Bukkit's HumanEntity, this stub does not extend AnimalTamer.
 */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    ItemStack getItemInUse();

    GameMode getGameMode();

    void setCooldown(Material material, int ticks);
}
