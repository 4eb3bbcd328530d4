package cm.chunkManager.api;

import cm.chunkManager.components.PerformanceMonitor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Plugin-facing contract for chunk management; getWorldStatistics is the only asynchronous call,
 * all other getters return immediately.
 */
public interface ChunkManagerAPI {

    /**
     * Get the current dynamic radius used for chunk management
     */
    int getCurrentRadius();

    /**
     * Check if maintenance mode is enabled
     */
    boolean isMaintenanceMode();

    /**
     * Enable or disable maintenance mode
     */
    void setMaintenanceMode(boolean enabled);

    /**
     * Set custom radius for specific player
     */
    void setPlayerRadius(Player player, int radius);

    /**
     * Get custom radius for specific player
     */
    int getPlayerRadius(Player player);

    /**
     * Get world statistics
     */
    CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world);

    /**
     * Get performance metrics
     */
    Map<String, String> getPerformanceInfo();

    /**
     * Force chunk optimization
     */
    void forceChunkOptimization();

    /**
     * Force garbage collection
     */
    void forceGarbageCollection();

    /**
     * Check if world is blacklisted
     */
    boolean isWorldBlacklisted(World world);

    /**
     * Reload plugin configuration
     */
    void reloadConfiguration();

    /**
     * Get total loaded chunks count
     */
    int getLoadedChunksCount();

    /**
     * Get queued chunks count for loading
     */
    int getQueuedChunksCount();

    /**
     * Get average tick time
     */
    double getAverageTickTime();

    /**
     * Get memory usage percentage
     */
    double getMemoryUsagePercentage();
}
