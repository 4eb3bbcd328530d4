/*
 * Named metrics are kept as a running count and sum, and named series as a bounded deque of
 * timestamped points. Recording may happen on any thread, while the export task built by
 * startExporting runs off the main thread and reads the same two maps. A call to shutdown cancels
 * that task but leaves the recorded data in place.
 */
package cm.chunkManager.metrics;

import cm.chunkManager.ChunkManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Counts named metrics and keeps timestamped series, and can write both to metrics.yml in the
 * plugin folder at a fixed interval.
 */
public class MetricsCollector {

    private final ChunkManager plugin;
    /**
     * computeIfAbsent on the concurrent map creates each name's pair once, so threads that record
     * the same new name at the same time share one pair.
     */
    private final Map<String, AtomicLong[]> metrics = new ConcurrentHashMap<>();
    /**
     * ArrayDeque is not thread-safe, so every read or write of a deque locks on the deque itself,
     * both here and in exportMetrics.
     */
    private final Map<String, Deque<double[]>> timeSeries = new ConcurrentHashMap<>();
    // One hour of the 5-second updates
    private final int maxSeriesPoints = 720;
    /**
     * Stays null unless startExporting is called with export true, which is why shutdown checks
     * for null.
     */
    private BukkitTask exportTask;

    public MetricsCollector(ChunkManager plugin) {
        this.plugin = plugin;
    }

    public void recordMetric(String name, long value) {
        // [0] counts the values recorded, [1] sums them.
        AtomicLong[] metric = metrics.computeIfAbsent(name, k -> new AtomicLong[]{new AtomicLong(), new AtomicLong()});
        metric[0].incrementAndGet();
        metric[1].addAndGet(value);
    }

    public void recordTimeSeriesPoint(String series, double value) {
        Deque<double[]> points = timeSeries.computeIfAbsent(series, k -> new ArrayDeque<>());
        synchronized (points) {
            // The time is stored in the double array beside the value; epoch milliseconds fit a
            // double exactly, and exportMetrics casts them back to long.
            points.addLast(new double[]{System.currentTimeMillis(), value});
            // Only one point is added per call, so removing one keeps the size at 720: the 721st
            // point evicts the oldest.
            if (points.size() > maxSeriesPoints) {
                points.removeFirst();
            }
        }
    }

    /**
     * Each recorded name maps to its "count" and "total", both boxed Longs.
     */
    public Map<String, Object> getCurrentMetrics() {
        // The snapshot holds boxed values read at this moment, so later records do not change a
        // map already returned.
        Map<String, Object> snapshot = new HashMap<>();
        metrics.forEach((name, metric) -> {
            Map<String, Object> values = new HashMap<>();
            values.put("count", metric[0].get());
            values.put("total", metric[1].get());
            snapshot.put(name, values);
        });
        return snapshot;
    }

    public void startExporting(boolean export, int intervalSeconds) {
        // With export false no task is scheduled, and no metrics.yml is written by this class.
        if (!export) return;

        // Bukkit runs 20 ticks a second, so 300 seconds gives 6000 ticks; the first export also
        // waits one full interval.
        long intervalTicks = intervalSeconds * 20L;
        exportTask = new BukkitRunnable() {
            @Override
            public void run() {
                exportMetrics();
            }
        }.runTaskTimerAsynchronously(plugin, intervalTicks, intervalTicks);
    }

    private void exportMetrics() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("timestamp", System.currentTimeMillis());
        config.set("metrics", getCurrentMetrics());

        timeSeries.forEach((series, points) -> {
            List<Map<String, Object>> values = new ArrayList<>();
            // The points are copied into plain maps while the lock is held, so a recorder cannot
            // change the deque during the loop.
            synchronized (points) {
                for (double[] point : points) {
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("time", (long) point[0]);
                    entry.put("value", point[1]);
                    values.add(entry);
                }
            }
            // The series name becomes part of a dotted YAML path under time-series.
            config.set("time-series." + series, values);
        });

        try {
            // The file is rewritten on each run; an IOException is only logged, and the next
            // scheduled run tries again.
            config.save(new File(plugin.getDataFolder(), "metrics.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to export metrics: " + e.getMessage());
        }
    }

    public void shutdown() {
        if (exportTask != null) {
            exportTask.cancel();
        }
    }
}
