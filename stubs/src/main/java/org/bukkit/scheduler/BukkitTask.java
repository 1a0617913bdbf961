// Stand-in of Paper 1.21.1's org.bukkit.scheduler.BukkitTask (only what TelbeZa calls); not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
