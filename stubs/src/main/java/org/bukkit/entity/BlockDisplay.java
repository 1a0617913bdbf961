// Stand-in of Paper 1.21.1's org.bukkit.entity.BlockDisplay (only what TelbeZa calls); not the real API.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {

    void setBlock(BlockData block);
}
