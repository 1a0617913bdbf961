// Stand-in of Paper 1.21.1's org.bukkit.event.block.BlockDropItemEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

// Bukkit's constructor also takes the broken BlockState; TelbeZa never reads it, so it is left out.
public class BlockDropItemEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Item> items;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public BlockDropItemEvent(Block block, Player player, List<Item> items) {
        super(block);
        this.player = player;
        this.items = items;
    }

    public Player getPlayer() {
        return player;
    }

    public List<Item> getItems() {
        return items;
    }
}
