// Stand-in of Paper 1.21.1's org.bukkit.inventory.InventoryHolder; not the real API.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
