// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockDamageEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private final Player player;
    /**
     * itemstack and instaBreak are stored but never readable here; Bukkit offers getItemInHand,
     * getInstaBreak and setInstaBreak.
     */
    private final ItemStack itemstack;
    private boolean instaBreak;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.itemstack = itemInHand;
        this.instaBreak = instaBreak;
    }

    public Player getPlayer() {
        return player;
    }
}
