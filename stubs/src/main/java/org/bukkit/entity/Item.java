// Stand-in of Paper 1.21.1's org.bukkit.entity.Item (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
