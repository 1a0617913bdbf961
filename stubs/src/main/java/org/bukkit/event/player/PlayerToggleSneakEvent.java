// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerToggleSneakEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent extends PlayerEvent implements Cancellable {
    private final boolean isSneaking;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public PlayerToggleSneakEvent(Player player, boolean isSneaking) {
        super(player);
        this.isSneaking = isSneaking;
    }

    public boolean isSneaking() {
        return isSneaking;
    }
}
