/*
 * Keeps a bundle item and a level together with the inventory made for them. The inventory is
 * attached with setInventory after construction, and getInventory returns null until then.
 */
package com.telbeza.menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class BundleHolder implements InventoryHolder {
    private final ItemStack bundleItem;
    private final int level;
    private Inventory inventory;

    public BundleHolder(ItemStack bundleItem, int level) {
        this.bundleItem = bundleItem;
        this.level = level;
    }

    public ItemStack getBundleItem() {
        return bundleItem;
    }

    public int getLevel() {
        return level;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
