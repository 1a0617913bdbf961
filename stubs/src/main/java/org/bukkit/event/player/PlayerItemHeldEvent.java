// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerItemHeldEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private final int previous;
    private final int current;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
        this.previous = previous;
        this.current = current;
    }

    public int getNewSlot() {
        return current;
    }
}
