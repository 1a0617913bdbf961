// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    public final Block getBlock() {
        return block;
    }
}
