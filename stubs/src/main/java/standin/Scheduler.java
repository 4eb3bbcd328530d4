// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** tick() runs the due sync tasks on the main thread, then hands the due async ones to a pool. Delays count ticks. */
final class Scheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long period, boolean async, long due) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.async = async;
            this.due = due;
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn-Async-" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        Task t = new Task(plugin, body, period, async, tick + Math.max(1, delay));
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    /**
     * The task goes straight to the pool without being listed, so cancelTasks for its plugin never
     * flags it, whereas Bukkit's cancelTasks also cancels a plugin's pending async tasks.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0, true, 0);
        pool.execute(() -> run(t));
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin && (t.cancelled = true));
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) {
                if (t.cancelled || t.due > tick) continue;
                due.add(t);
                if (t.period > 0) t.due = tick + t.period;
            }
            tasks.removeIf(t -> t.cancelled || t.due <= tick);
        }
        for (Task t : due) if (!t.async) run(t);
        for (Task t : due) if (t.async) pool.execute(() -> run(t));
    }

    private void run(Task t) {
        if (t.cancelled) return;
        try {
            t.body.run();
        } catch (Throwable e) {
            t.plugin.getLogger().log(Level.WARNING, "A task generated an exception: " + e, e);
        }
    }

    synchronized void shutdown() {
        tasks.forEach(Task::cancel);
        tasks.clear();
        pool.shutdownNow();
    }
}
