// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryType (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), DROPPER(9), FURNACE(3), WORKBENCH(10), CRAFTING(5), ENCHANTING(2), BREWING(5),
    PLAYER(41), CREATIVE(9), MERCHANT(3), ENDER_CHEST(27), ANVIL(3), HOPPER(5), BARREL(27);

    private final int size;

    InventoryType(int defaultSize) {
        this.size = defaultSize;
    }

    public int getDefaultSize() {
        return size;
    }

    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
