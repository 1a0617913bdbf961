// Stand-in of Paper 1.21.1's org.bukkit.block.BlockState (only what TelbeZa calls); not the real API.
package org.bukkit.block;

public interface BlockState {
}
