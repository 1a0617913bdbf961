// Stand-in of Paper 1.21.1's org.bukkit.event.inventory.InventoryAction (only what TelbeZa calls); not the real API.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP, UNKNOWN
}
