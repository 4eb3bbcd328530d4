/*
 * Tracks Bukkit scheduler tasks by name so that callers can start, replace, cancel and check them.
 * The repeating starters and runTaskLater cancel any task already under the same name before
 * scheduling. runTask and runAsyncTask only overwrite the map entry. cancelAllTasks also cancels
 * every other task the plugin owns through the scheduler.
 */
package cm.chunkManager.components;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TaskManager {

    private final JavaPlugin plugin;
    /**
     * Entries stay until cancelTask, cancelAllTasks or a finished runTaskLater task removes them.
     */
    private final Map<String, BukkitTask> tasks = new HashMap<>();

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Delay and period are in ticks. Cancelling first stops an earlier task with this name from
     * running alongside the new one.
     */
    public void startTask(String name, Runnable task, long delay, long period) {
        cancelTask(name);

        BukkitTask bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }.runTaskTimer(plugin, delay, period);

        tasks.put(name, bukkitTask);
    }

    /**
     * The Runnable runs on a scheduler worker thread, not the main server thread.
     */
    public void startAsyncTask(String name, Runnable task, long delay, long period) {
        cancelTask(name);

        BukkitTask bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }.runTaskTimerAsynchronously(plugin, delay, period);

        tasks.put(name, bukkitTask);
    }

    /**
     * An earlier task under this name is not cancelled; it stays scheduled but loses its map
     * entry, so cancelTask can no longer reach it.
     */
    public void runTask(String name, Runnable task) {
        BukkitTask bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }.runTask(plugin);

        tasks.put(name, bukkitTask);
    }

    public void runTaskLater(String name, Runnable task, long delay) {
        cancelTask(name);

        BukkitTask bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                // One-shot tasks remove their own entry once run, even when the task throws, so
                // isTaskRunning reports false after completion.
                try {
                    task.run();
                } finally {
                    tasks.remove(name);
                }
            }
        }.runTaskLater(plugin, delay);

        tasks.put(name, bukkitTask);
    }

    public void runAsyncTask(String name, Runnable task) {
        BukkitTask bukkitTask = new BukkitRunnable() {
            @Override
            public void run() {
                task.run();
            }
        }.runTaskAsynchronously(plugin);

        tasks.put(name, bukkitTask);
    }

    /**
     * An entry that is already cancelled is left in the map; isTaskRunning still reports false for
     * it.
     */
    public void cancelTask(String name) {
        BukkitTask task = tasks.get(name);
        if (task != null && !task.isCancelled()) {
            task.cancel();
            tasks.remove(name);
        }
    }

    public void cancelAllTasks() {
        tasks.values().forEach(task -> {
            if (task != null && !task.isCancelled()) {
                task.cancel();
            }
        });
        tasks.clear();

        // Cancel any remaining tasks
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    public boolean isTaskRunning(String name) {
        BukkitTask task = tasks.get(name);
        return task != null && !task.isCancelled();
    }
}
