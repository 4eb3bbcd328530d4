/*
 * Samples server health on demand. It combines a smoothed tick interval kept by updateTickTime,
 * JVM heap use from the memory MX bean and loaded chunk counts across all worlds.
 * getCurrentPerformance turns these into a PerformanceData snapshot with a graded status.
 * analyzePerformance, checkPerformance and getPerformanceInfo each take a fresh snapshot, then
 * hand the status to a registered handler, compare it against caller thresholds, or format the
 * values as strings. gatherWorldStatistics counts entities per world, and runGarbageCollection
 * reports heap use before a requested collection and 20 ticks after it. The tick average only
 * moves when updateTickTime is called repeatedly.
 */
package cm.chunkManager.components;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class PerformanceMonitor {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Formats values with at most two decimals and no trailing zeros, e.g. 51.0 as "51" and
     * 12.3456 as "12.35".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");
    
    /**
     * Timestamp of the previous updateTickTime call; it starts at construction, so the first
     * interval is measured from then.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Starts at 50 ms, the interval of a server running 20 ticks per second, so early readings sit
     * near 50 rather than climbing from zero.
     */
    private double averageTickTime = 50.0;
    /**
     * Optional; analyzePerformance skips it while it is null.
     */
    private Consumer<PerformanceStatus> performanceHandler;

    public enum PerformanceStatus {
        EXCELLENT, GOOD, MODERATE, POOR, CRITICAL
    }

    public static class PerformanceData {
        public final double tickTime;
        public final double memoryUsage;
        public final double memoryPercentage;
        public final int totalLoadedChunks;
        public final PerformanceStatus status;

        public PerformanceData(double tickTime, double memoryUsage, double memoryPercentage, 
                              int totalLoadedChunks, PerformanceStatus status) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
            this.totalLoadedChunks = totalLoadedChunks;
            this.status = status;
        }
    }

    /**
     * Mutable counters filled by gatherWorldStatistics; off the main thread every counter but
     * totalPlayers stays zero.
     */
    public static class WorldStatistics {
        public int activeChunks;
        public int totalEntities;
        public int totalTileEntities;
        public int totalPlayers;
        public int totalLoadedEntities;
        public int totalTileEntitiesWorld;

        public Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
            placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));
            return placeholders;
        }
    }

    public PerformanceMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.performanceHandler = handler;
    }

    public void updateTickTime() {
        long currentTime = System.currentTimeMillis();
        long timeSpent = currentTime - lastTickTime;
        // Exponential moving average that weights the newest interval by 1/20: from 50 ms, a 70 ms
        // gap gives (50*19+70)/20 = 51.0.
        averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
        lastTickTime = currentTime;
    }

    public PerformanceData getCurrentPerformance() {
        double tickTime = getAverageTickTime();
        MemoryUsage heapUsage = getHeapMemoryUsage();
        
        // Converts bytes to mebibytes: 536870912 bytes used gives 512.0.
        double memoryUsageMB = heapUsage.getUsed() / 1048576.0;
        // Share of the heap maximum in percent; 512 MiB used of a 1024 MiB maximum gives 50.0.
        double memoryPercentage = (double) heapUsage.getUsed() / heapUsage.getMax() * 100;
        
        int totalChunks = getTotalLoadedChunks();
        
        PerformanceStatus status = determinePerformanceStatus(tickTime, memoryPercentage);
        
        return new PerformanceData(tickTime, memoryUsageMB, memoryPercentage, totalChunks, status);
    }

    /**
     * Uses its own three bands instead of determinePerformanceStatus. Exceeding either caller
     * threshold gives POOR, and tick under 40 with memory under 60 % gives EXCELLENT. Anything
     * else is GOOD, so MODERATE and CRITICAL never come from here.
     */
    public PerformanceStatus checkPerformance(double tickThreshold, double memoryThreshold) {
        PerformanceData data = getCurrentPerformance();
        
        if (data.tickTime > tickThreshold || data.memoryPercentage > memoryThreshold) {
            return PerformanceStatus.POOR;
        }
        
        if (data.tickTime < 40 && data.memoryPercentage < 60) {
            return PerformanceStatus.EXCELLENT;
        }
        
        return PerformanceStatus.GOOD;
    }

    /**
     * Checks from worst to best, and the first band where either metric exceeds its limit wins, so
     * one bad metric sets the grade. Tick 50 ms with memory 60 % passes the CRITICAL and POOR
     * checks, then tick > 45 yields MODERATE.
     */
    private PerformanceStatus determinePerformanceStatus(double tickTime, double memoryPercentage) {
        if (tickTime > 70 || memoryPercentage > 85) {
            return PerformanceStatus.CRITICAL;
        } else if (tickTime > 55 || memoryPercentage > 75) {
            return PerformanceStatus.POOR;
        } else if (tickTime > 45 || memoryPercentage > 65) {
            return PerformanceStatus.MODERATE;
        } else if (tickTime > 35 || memoryPercentage > 50) {
            return PerformanceStatus.GOOD;
        } else {
            return PerformanceStatus.EXCELLENT;
        }
    }

    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();
        
        // The handler receives every status, not only poor ones.
        if (performanceHandler != null) {
            performanceHandler.accept(data.status);
        }
        
        if (data.status == PerformanceStatus.CRITICAL) {
            logger.warning("Critical performance detected! Tick time: " + df.format(data.tickTime) + "ms, Memory: " + df.format(data.memoryPercentage) + "%");
        }
    }

    public WorldStatistics gatherWorldStatistics(World world) {
        WorldStatistics stats = new WorldStatistics();
        
        stats.totalPlayers = world.getPlayers().size();
        
        // Chunk and entity access happens only on the server's main thread; from any other thread
        // the counts stay zero and only the player count is filled.
        if (plugin.getServer().isPrimaryThread()) {
            stats.totalLoadedEntities = world.getEntities().size();
            
            for (Chunk chunk : world.getLoadedChunks()) {
                int entitiesInChunk = chunk.getEntities().length;
                int tileEntitiesInChunk = chunk.getTileEntities().length;
                
                stats.totalEntities += entitiesInChunk;
                stats.totalTileEntities += tileEntitiesInChunk;
                
                // A chunk counts as active when it holds at least one entity or tile entity.
                if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) {
                    stats.activeChunks++;
                }
            }
        } else {
            stats.totalLoadedEntities = 0;
            stats.totalEntities = 0;
            stats.totalTileEntities = 0;
            stats.activeChunks = 0;
        }
        
        // The world-wide tile entity figure is the same per-chunk sum.
        stats.totalTileEntitiesWorld = stats.totalTileEntities;
        
        return stats;
    }

    public Map<String, String> getPerformanceInfo() {
        PerformanceData data = getCurrentPerformance();
        
        Map<String, String> info = new HashMap<>();
        info.put("tick_time", df.format(data.tickTime));
        info.put("memory_mb", df.format(data.memoryUsage));
        info.put("memory_percent", df.format(data.memoryPercentage));
        info.put("total_chunks", String.valueOf(data.totalLoadedChunks));
        info.put("status", data.status.name());
        // Counts online players across the whole server, not one world.
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        
        return info;
    }

    // Helper methods
    public double getAverageTickTime() {
        return averageTickTime;
    }

    public MemoryUsage getHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    public MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    /**
     * Sums loaded chunks over every world the server has.
     */
    public int getTotalLoadedChunks() {
        return Bukkit.getWorlds().stream()
            .mapToInt(world -> world.getLoadedChunks().length)
            .sum();
    }

    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        double beforeGC = getHeapMemoryUsage().getUsed() / 1048576.0;
        
        // System.gc is only a request; the JVM may collect later or not at all.
        System.gc();
        
        // Reads heap use again 20 server ticks later and calls back on the main thread with all
        // three values in MiB.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            double afterGC = getHeapMemoryUsage().getUsed() / 1048576.0;
            // Taken as an absolute value: 800 before and 650 after gives 150.
            double freedMemory = Math.abs(beforeGC - afterGC);
            
            Map<String, Double> results = new HashMap<>();
            results.put("before", beforeGC);
            results.put("after", afterGC);
            results.put("freed", freedMemory);
            
            callback.accept(results);
        }, 20L);
    }
}
