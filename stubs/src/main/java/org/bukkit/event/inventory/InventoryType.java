// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryType (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        RESULT, CRAFTING, CONTAINER, QUICKBAR, OUTSIDE
    }
}
