// Stand-in of Paper 1.21.1's org.bukkit.scheduler.BukkitScheduler (only what TelbeZa calls); not the real API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Delays and periods are in ticks; a delay below 1 runs the task on the next tick.
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTask(int taskId);
}
