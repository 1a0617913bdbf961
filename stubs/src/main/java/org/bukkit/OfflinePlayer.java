// Stand-in of Paper 1.21.1's org.bukkit.OfflinePlayer (only what TelbeZa calls); not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean isOp();
}
