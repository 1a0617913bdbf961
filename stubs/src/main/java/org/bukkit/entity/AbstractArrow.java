// Stand-in of Paper 1.21.1's org.bukkit.entity.AbstractArrow (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
