// Stand-in of Paper 1.21.1's org.bukkit.scheduler.BukkitTask (only what TelbeZa calls); not the real API.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
