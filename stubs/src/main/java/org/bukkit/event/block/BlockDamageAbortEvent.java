// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockDamageAbortEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BlockDamageAbortEvent extends BlockEvent {
    private final Player player;
    private final ItemStack itemstack;

    public BlockDamageAbortEvent(Player player, Block block, ItemStack itemInHand) {
        super(block);
        this.player = player;
        this.itemstack = itemInHand;
    }

    public Player getPlayer() {
        return player;
    }
}
