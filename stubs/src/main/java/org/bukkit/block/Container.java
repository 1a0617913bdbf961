// Stand-in of Paper 1.21.1's org.bukkit.block.Container (only what TelbeZa and the tests call); not the real API.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** The state of a block that holds an inventory; getInventory is the placed block's live one. */
public interface Container extends BlockState, InventoryHolder {
}
