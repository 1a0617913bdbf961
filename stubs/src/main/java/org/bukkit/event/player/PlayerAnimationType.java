// Stand-in of Paper 1.21.1's org.bukkit.event.player.PlayerAnimationType (only what TelbeZa calls); not the real API.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
