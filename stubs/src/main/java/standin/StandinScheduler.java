// Stand-in server: StandinScheduler of the in-memory Paper stand-in; not the real server.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Tasks run when the server's tick reaches them, as Bukkit's main thread does: a task scheduled at tick T
// with delay d runs at tick T + max(d, 1); a timer then repeats every max(period, 1) ticks. No threads.
public class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    public StandinScheduler(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextRun;
        boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            if (owner == null) throw new IllegalArgumentException("Plugin cannot be null");
            if (runnable == null) throw new IllegalArgumentException("Task cannot be null");
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.id = nextId++;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = server.getCurrentTick() + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick in this stub, unlike Bukkit's
        // scheduler, where a period below zero means the task runs only once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        for (Task t : tasks) {
            if (t.id == taskId) t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.owner == plugin) t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }

    /** Runs every task due at this tick, earliest first, then by creation. */
    void runDue(int tick) {
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) {
            if (t.nextRun <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable ex) {
                // This failure is logged at SEVERE and also kept in getErrors(). Bukkit's
                // scheduler instead logs this message at WARNING through the owning plug-in's
                // logger and keeps nothing.
                server.error("Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", ex);
            }
            if (t.period > 0 && !t.cancelled) {
                t.nextRun = tick + t.period;
            } else {
                tasks.remove(t);
            }
        }
    }
}
