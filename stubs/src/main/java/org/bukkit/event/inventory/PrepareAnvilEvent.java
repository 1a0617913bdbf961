// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.PrepareAnvilEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// Bukkit's sits under PrepareInventoryResultEvent; the stand-in extends InventoryEvent directly.
public class PrepareAnvilEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView inventory, ItemStack result) {
        super(inventory);
        this.result = result;
    }

    @Override
    public AnvilInventory getInventory() {
        return (AnvilInventory) super.getInventory();
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
