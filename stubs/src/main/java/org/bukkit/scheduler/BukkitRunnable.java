// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, scheduling it twice is allowed and it has no cancel method.
 */
public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(Plugin plugin) { return Bukkit.getScheduler().runTask(plugin, this); }
    public BukkitTask runTaskLater(Plugin plugin, long delay) { return Bukkit.getScheduler().runTaskLater(plugin, this, delay); }
    public BukkitTask runTaskAsynchronously(Plugin plugin) { return Bukkit.getScheduler().runTaskAsynchronously(plugin, this); }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }
}
