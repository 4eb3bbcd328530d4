/*
 * Groups each world's chunks into square regions of 8 by 8 chunks and tracks, from player
 * movement, how many players are in each region and how busy it is. onPlayerMove is the entry
 * point: on each chunk crossing it finds or creates the region, moves the player's count from the
 * old region to the new one, adds activity and records the visit. It then asks optimizeRegion to
 * load the chunks of the player's three most visited regions. A region's chunks are force-loaded
 * only once its activity score passes 100. decayActivityScores, when called periodically, shrinks
 * idle scores and clears the optimized flag of empty, quiet regions, and cleanup empties both
 * shared maps.
 */
package cm.chunkManager.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RegionOptimizer {
    private final JavaPlugin plugin;
    /**
     * Keyed by "world_regionX_regionZ", the same string RegionData.getRegionKey builds.
     */
    private final Map<String, RegionData> regions;
    /**
     * Per-player region history, removed when the player quits.
     */
    private final Map<UUID, PlayerRegionData> playerRegions;
    private final int regionSize = 8; // chunks per region edge
    
    public RegionOptimizer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.regions = new ConcurrentHashMap<>();
        this.playerRegions = new ConcurrentHashMap<>();
    }
    
    public RegionData getOrCreateRegion(World world, int chunkX, int chunkZ) {
        // floorDiv rounds toward negative infinity, so chunk -1 lands in region -1 (chunks -8 to
        // -1) and chunk 17 in region 2; plain division would put chunk -1 in region 0.
        int regionX = Math.floorDiv(chunkX, regionSize);
        int regionZ = Math.floorDiv(chunkZ, regionSize);
        String key = world.getName() + "_" + regionX + "_" + regionZ;
        
        // computeIfAbsent on the concurrent map builds each region once per key, even when several
        // threads ask for it together.
        return regions.computeIfAbsent(key, k -> {
            RegionData region = new RegionData(world.getName(), regionX, regionZ);
            // Pre-populate chunks in region
            for (int x = 0; x < regionSize; x++) {
                for (int z = 0; z < regionSize; z++) {
                    // Fills all 64 chunk coordinates; region 2 on X covers chunks 16 through 23.
                    region.addChunk(regionX * regionSize + x, regionZ * regionSize + z);
                }
            }
            return region;
        });
    }
    
    public void onPlayerMove(Player player, Location from, Location to) {
        // Moves within one chunk return early, so counts and activity change only when the player
        // crosses a chunk boundary.
        if (from.getChunk().equals(to.getChunk())) {
            return; // Same chunk
        }
        
        int chunkX = to.getChunk().getX();
        int chunkZ = to.getChunk().getZ();
        
        RegionData region = getOrCreateRegion(to.getWorld(), chunkX, chunkZ);
        
        // Track player region data
        PlayerRegionData playerData = playerRegions.computeIfAbsent(
            player.getUniqueId(), 
            k -> new PlayerRegionData(player.getUniqueId())
        );
        String previousRegion = playerData.currentRegion;
        // Player counts shift only on a region change: the new region gains one, and the previous
        // region, if still in the map, loses one.
        if (!region.getRegionKey().equals(previousRegion)) {
            region.playerCount.incrementAndGet();
            RegionData previous = previousRegion != null ? regions.get(previousRegion) : null;
            if (previous != null) {
                previous.playerCount.decrementAndGet();
            }
        }
        // Every chunk crossing adds 10, so after 11 crossings inside a fresh region its score
        // reaches 110 and it becomes high activity.
        region.updateActivity(10);
        // Must run after the comparison above, because it overwrites currentRegion, which that
        // comparison reads as the previous region.
        playerData.enterRegion(region.getRegionKey());
        
        // Optimize the player's most visited regions
        preloadPredictedRegions(player, to.getWorld());
    }
    
    public void onPlayerQuit(Player player) {
        PlayerRegionData data = playerRegions.remove(player.getUniqueId());
        if (data != null && data.currentRegion != null) {
            RegionData region = regions.get(data.currentRegion);
            if (region != null) {
                region.playerCount.decrementAndGet();
            }
        }
    }
    
    private void preloadPredictedRegions(Player player, World world) {
        PlayerRegionData playerData = playerRegions.get(player.getUniqueId());
        if (playerData == null) return;
        
        // Most visited regions serve as the prediction
        List<String> predicted = playerData.getPredictedRegions();
        // Only regions already present in the map, not yet optimized and in the player's current
        // world are queued.
        for (String regionKey : predicted) {
            RegionData region = regions.get(regionKey);
            if (region != null && !region.isOptimized && region.worldName.equals(world.getName())) {
                optimizeRegion(world, region);
            }
        }
    }
    
    public void optimizeRegion(World world, RegionData region) {
        // Only high-activity regions are loaded and flagged; others wait until they become one.
        if (region.isOptimized || !region.isHighActivity) return;
        
        // Runs asynchronously; chunk loads are scheduled back on the main thread
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The loop runs off the main thread, but each chunk check and load is handed to
            // runTask so that it runs on the main thread.
            for (ChunkCoordinate coord : region.chunks) {
                // Load (and generate if needed) chunks of high-activity regions
                if (region.isHighActivity) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (!world.isChunkLoaded(coord.x, coord.z)) {
                            world.getChunkAt(coord.x, coord.z).load(true);
                        }
                    });
                }
            }
            
            // Set once all loads are scheduled, whether or not they have run yet, so later calls
            // for this region return at once.
            region.isOptimized = true;
        });
    }
    
    public void decayActivityScores() {
        long currentTime = System.currentTimeMillis();
        regions.values().forEach(region -> {
            // Only regions idle for over a minute decay, by 10 % with truncation: 200 becomes 180,
            // and 15 becomes 13.
            if (currentTime - region.lastUpdate > 60000) { // 1 minute
                int currentScore = region.activityScore.get();
                region.activityScore.set((int)(currentScore * 0.9));
                
                // The optimized flag is cleared only when the score is under 10 and no player is
                // inside, so the region can be loaded again once it regains high activity;
                // isHighActivity stays as it was until the next updateActivity.
                if (region.activityScore.get() < 10 && region.playerCount.get() == 0) {
                    region.isOptimized = false;
                }
            }
        });
    }
    
    /**
     * Sorted highest score first.
     */
    public List<RegionData> getHighActivityRegions() {
        return regions.values().stream()
            .filter(r -> r.isHighActivity)
            .sorted((a, b) -> Integer.compare(b.activityScore.get(), a.activityScore.get()))
            .collect(Collectors.toList());
    }
    
    public Map<String, Object> getRegionStatistics(World world) {
        Map<String, Object> stats = new HashMap<>();
        
        List<RegionData> worldRegions = regions.values().stream()
            .filter(r -> r.worldName.equals(world.getName()))
            .collect(Collectors.toList());
        
        int totalRegions = worldRegions.size();
        // Active means at least one tracked player is currently inside.
        int activeRegions = (int) worldRegions.stream()
            .filter(r -> r.playerCount.get() > 0)
            .count();
        int optimizedRegions = (int) worldRegions.stream()
            .filter(r -> r.isOptimized)
            .count();
        int highActivityRegions = (int) worldRegions.stream()
            .filter(r -> r.isHighActivity)
            .count();
        
        stats.put("totalRegions", totalRegions);
        stats.put("activeRegions", activeRegions);
        stats.put("optimizedRegions", optimizedRegions);
        stats.put("highActivityRegions", highActivityRegions);
        
        return stats;
    }
    
    /**
     * Drops all tracked state; chunks that are already loaded are not touched.
     */
    public void cleanup() {
        regions.clear();
        playerRegions.clear();
    }
    
    // Nested classes
    public static class RegionData {
        public final String worldName;
        public final int regionX;
        public final int regionZ;
        /**
         * A concurrent set, since the asynchronous task iterates it.
         */
        public final Set<ChunkCoordinate> chunks;
        public final AtomicInteger playerCount;
        public final AtomicInteger activityScore;
        public long lastUpdate;
        public boolean isHighActivity;
        /**
         * Volatile because the asynchronous task writes it and other threads read it.
         */
        public volatile boolean isOptimized;
        
        public RegionData(String worldName, int regionX, int regionZ) {
            this.worldName = worldName;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.chunks = ConcurrentHashMap.newKeySet();
            this.playerCount = new AtomicInteger(0);
            this.activityScore = new AtomicInteger(0);
            this.lastUpdate = System.currentTimeMillis();
            this.isHighActivity = false;
            this.isOptimized = false;
        }
        
        public void addChunk(int chunkX, int chunkZ) {
            chunks.add(new ChunkCoordinate(chunkX, chunkZ));
        }
        
        public void updateActivity(int delta) {
            activityScore.addAndGet(delta);
            lastUpdate = System.currentTimeMillis();
            // Recomputed after each change; the test is strictly greater than 100, so a score of
            // exactly 100 does not count.
            isHighActivity = activityScore.get() > 100;
        }
        
        public String getRegionKey() {
            return worldName + "_" + regionX + "_" + regionZ;
        }
    }
    
    public static class ChunkCoordinate {
        public final int x;
        public final int z;
        
        public ChunkCoordinate(int x, int z) {
            this.x = x;
            this.z = z;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof also rejects null.
            if (!(o instanceof ChunkCoordinate)) return false;
            ChunkCoordinate that = (ChunkCoordinate) o;
            return x == that.x && z == that.z;
        }
        
        @Override
        public int hashCode() {
            // Consistent with equals, so coordinates work as set members.
            return Objects.hash(x, z);
        }
    }
    
    public static class PlayerRegionData {
        public final UUID playerId;
        public String currentRegion;
        /**
         * Previously left regions, oldest first, capped at 10 by dropping the oldest.
         */
        public final List<String> recentRegions;
        /**
         * Counts how often each region was entered; it is never reset while the entry lives.
         */
        public final Map<String, Integer> regionVisitCount;
        public long lastRegionChange;
        
        public PlayerRegionData(UUID playerId) {
            this.playerId = playerId;
            this.recentRegions = new ArrayList<>();
            this.regionVisitCount = new HashMap<>();
            this.lastRegionChange = System.currentTimeMillis();
        }
        
        public void enterRegion(String regionKey) {
            // Re-entering the current region changes nothing; only a different key is recorded.
            if (!regionKey.equals(currentRegion)) {
                if (currentRegion != null) {
                    recentRegions.add(currentRegion);
                    if (recentRegions.size() > 10) {
                        recentRegions.remove(0);
                    }
                }
                
                currentRegion = regionKey;
                // merge stores 1 for a new key and otherwise adds 1.
                regionVisitCount.merge(regionKey, 1, Integer::sum);
                lastRegionChange = System.currentTimeMillis();
            }
        }
        
        public List<String> getPredictedRegions() {
            // Returns the three keys with the highest visit counts, largest first. Ties come in
            // unspecified HashMap order, and fewer keys are returned when fewer than three regions
            // were visited.
            return regionVisitCount.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        }
    }
}
