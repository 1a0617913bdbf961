// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerJoinEvent (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    private String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }
}
