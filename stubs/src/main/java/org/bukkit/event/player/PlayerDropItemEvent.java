// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerDropItemEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private final Item drop;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
        this.drop = drop;
    }
}
