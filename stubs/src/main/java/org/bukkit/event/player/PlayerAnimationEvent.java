// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerAnimationEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType animationType;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public PlayerAnimationEvent(Player player, PlayerAnimationType animationType) {
        super(player);
        this.animationType = animationType;
    }
}
