// Stand-in of Paper 1.21.1's org.bukkit.GameMode (only what TelbeZa calls); not the real API.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
