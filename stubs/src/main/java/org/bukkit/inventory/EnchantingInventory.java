// Stand-in of Paper 1.21.1's org.bukkit.inventory.EnchantingInventory (only what TelbeZa calls); not the real API.
package org.bukkit.inventory;

public interface EnchantingInventory extends Inventory {

    /** The item being enchanted (slot 0). */
    ItemStack getItem();

    void setItem(ItemStack item);
}
