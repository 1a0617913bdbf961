// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerMoveEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private Location from;
    private Location to;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }
}
