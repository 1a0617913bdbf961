// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockBreakEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Bukkit's version extends BlockExpEvent; this stub has no dropped-experience accessors.
 */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
    private final Player player;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockBreakEvent(Block theBlock, Player player) {
        super(theBlock);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
