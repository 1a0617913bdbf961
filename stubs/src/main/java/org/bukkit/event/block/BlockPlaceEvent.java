// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockPlaceEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

// Bukkit's constructor also takes the replaced BlockState; TelbeZa never reads it, so it is left out.
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    protected Block placedAgainst;
    protected ItemStack itemInHand;
    protected Player player;
    protected boolean canBuild;
    protected EquipmentSlot hand;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Player getPlayer() {
        return player;
    }
}
