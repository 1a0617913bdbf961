// Stand-in of Paper 1.21.1's org.bukkit.event.entity.EntityChangeBlockEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private final Block block;
    /**
     * The new block data is stored but not exposed; Bukkit returns it from getBlockData.
     */
    private final BlockData to;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public EntityChangeBlockEvent(Entity what, Block block, BlockData to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    public Block getBlock() {
        return block;
    }
}
