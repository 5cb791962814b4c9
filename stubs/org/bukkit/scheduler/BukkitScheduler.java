/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks for the main thread, which calls {@link #tick()} 20 times a second, and a worker pool
 * for asynchronous ones.
 */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    private static final class Task implements BukkitTask {
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long nextTick, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }

    /**
     * A negative period here repeats the task every tick, while Bukkit runs such a task only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /**
     * Asynchronous tasks are not kept in tasks, so cancelTasks cannot cancel them, unlike Bukkit,
     * where it does.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(Objects.requireNonNull(plugin, "Plugin cannot be null"), task, 0, -1);
        async.execute(() -> {
            if (!t.cancelled) run(t);
        });
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.owner == plugin) t.cancel();
        }
    }

    /**
     * No check that the plug-in is enabled, which Bukkit makes, throwing for a disabled one.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task t = new Task(Objects.requireNonNull(plugin, "Plugin cannot be null"), runnable, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** One server tick: runs, in order, every task that is due. Main thread only. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextTick <= currentTick) due.add(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            run(t);
            synchronized (this) {
                if (t.period > 0) t.nextTick = currentTick + t.period;
                else tasks.remove(t);
            }
        }
    }

    private static void run(Task t) {
        try {
            t.runnable.run();
        } catch (Throwable e) {
            t.owner.getLogger().log(Level.WARNING, "Task threw an exception", e);
        }
    }
}
