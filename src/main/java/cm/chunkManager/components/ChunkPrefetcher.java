/*
 * Predicts where each player is heading from their recent positions and loads the chunks ahead of
 * them on the server main thread. trackPlayerMovement feeds a position into the player's
 * PlayerMovementPattern, which keeps up to 20 locations, averages the steps between them, scores
 * how straight the path is, and projects five chunk keys ahead. When that score exceeds 0.7,
 * prefetchChunks records each key in the shared prefetchCache and hands it to a worker pool, which
 * schedules the actual load on the main thread. A scheduled task drops cache entries after a
 * minute and patterns idle for two minutes; shutdown stops both pools.
 */
package cm.chunkManager.components;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class ChunkPrefetcher {
    
    private final JavaPlugin plugin;
    private final ExecutorService executor;
    private final Map<UUID, PlayerMovementPattern> movementPatterns;
    private final Map<ChunkKey, PrefetchData> prefetchCache;
    private final ScheduledExecutorService scheduler;
    
    private final int maxPrefetchDistance = 5;
    /**
     * Compared with a strict greater-than in trackPlayerMovement; predictPath already gives up
     * below 0.5, so any pattern that passes here has a path.
     */
    private final double confidenceThreshold = 0.7;
    
    /**
     * Map key for prefetchCache: two keys are equal when the world name and both chunk coordinates
     * match, whichever World object produced them.
     */
    public static class ChunkKey {
        public final String world;
        public final int x, z;
        
        public ChunkKey(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }
        
        public ChunkKey(Chunk chunk) {
            this.world = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkKey)) return false;
            ChunkKey key = (ChunkKey) o;
            return x == key.x && z == key.z && world.equals(key.world);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(world, x, z);
        }
    }
    
    /**
     * Per-player state, rebuilt on every addLocation; the cleanup task reads lastUpdate to expire
     * idle patterns.
     */
    public static class PlayerMovementPattern {
        private final UUID playerId;
        private final Deque<Location> history;
        private Vector averageVelocity;
        private double averageSpeed;
        private List<ChunkKey> predictedPath;
        private double pathConfidence;
        private long lastUpdate;
        
        public PlayerMovementPattern(UUID playerId) {
            this.playerId = playerId;
            this.history = new LinkedList<>();
            this.averageVelocity = new Vector(0, 0, 0);
            this.averageSpeed = 0;
            this.predictedPath = new ArrayList<>();
            this.pathConfidence = 0;
            this.lastUpdate = System.currentTimeMillis();
        }
        
        /**
         * Appends the newest location and drops the oldest once there are more than 20, then
         * recomputes everything; lastUpdate is refreshed after the recompute.
         */
        public void addLocation(Location loc) {
            history.offer(loc);
            if (history.size() > 20) {
                history.poll();
            }
            calculatePattern();
            lastUpdate = System.currentTimeMillis();
        }
        
        private void calculatePattern() {
            // With fewer than 3 points, the averages, confidence and path keep their previous
            // values, which start at zero and empty.
            if (history.size() < 3) return;
            
            List<Location> locs = new ArrayList<>(history);
            double totalSpeed = 0;
            Vector totalVelocity = new Vector(0, 0, 0);
            
            for (int i = 1; i < locs.size(); i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                Vector vel = curr.toVector().subtract(prev.toVector());
                totalVelocity.add(vel);
                totalSpeed += vel.length();
            }
            
            // Mean step vector and mean step length over size-1 steps, e.g. x = 0, 2, 4 gives
            // steps of 2 and 2, an average velocity of (2,0,0) and a speed of 2.
            averageVelocity = totalVelocity.multiply(1.0 / (locs.size() - 1));
            averageSpeed = totalSpeed / (locs.size() - 1);
            
            // Confidence must be set before predictPath, because predictPath decides from
            // pathConfidence whether to predict at all.
            pathConfidence = calculateConfidence();
            predictPath();
        }
        
        private double calculateConfidence() {
            // Below 5 points the confidence is 0, so patterns with 3 or 4 points never get a path.
            if (history.size() < 5) return 0;
            
            List<Location> locs = new ArrayList<>(history);
            double variance = 0;
            
            // Confidence drops as the turn angles between successive moves grow
            for (int i = 2; i < locs.size(); i++) {
                Vector v1 = locs.get(i - 1).toVector().subtract(locs.get(i - 2).toVector());
                Vector v2 = locs.get(i).toVector().subtract(locs.get(i - 1).toVector());
                
                double angle = v1.angle(v2);
                // A step of zero length has no direction, so standing still counts as no turn.
                if (Double.isNaN(angle)) angle = 0;
                variance += angle * angle;
            }
            
            // Mean squared turn angle over size-2 turns, mapped to 1 - mean/π and clamped at 0.
            // Straight movement gives 1.0; turning π/2 every step gives mean ≈2.47 and confidence
            // ≈0.21. To pass the 0.7 prefetch threshold the mean must stay below 0.3π ≈0.94.
            variance /= (locs.size() - 2);
            return Math.max(0, 1.0 - variance / Math.PI);
        }
        
        private void predictPath() {
            predictedPath.clear();
            
            // The path is cleared first, so a low-confidence pattern exposes an empty list rather
            // than a stale one.
            if (history.isEmpty() || pathConfidence < 0.5) return;
            
            Location last = history.peekLast();
            World world = last.getWorld();
            
            for (int i = 1; i <= 5; i++) {
                // Point i lies 5·i average steps beyond the last location (5, 10, … 25 steps), on
                // X and Z only. E.g. x = 100 with a velocity of 2 gives 110 for i=1, which is
                // chunk 6, and 150 for i=5, which is chunk 9.
                double predictX = last.getX() + averageVelocity.getX() * i * 5;
                double predictZ = last.getZ() + averageVelocity.getZ() * i * 5;
                
                // Floored before the shift, so x=-0.5 gives chunk -1 like everywhere else.
                int chunkX = ((int) Math.floor(predictX)) >> 4;
                int chunkZ = ((int) Math.floor(predictZ)) >> 4;
                
                predictedPath.add(new ChunkKey(world.getName(), chunkX, chunkZ));
            }
        }
        
        public List<ChunkKey> getPredictedChunks() {
            // Returns a copy, so the caller's list is not emptied when the next addLocation clears
            // predictedPath.
            return new ArrayList<>(predictedPath);
        }
        
        public double getConfidence() {
            return pathConfidence;
        }
    }
    
    /**
     * One entry per chunk key in prefetchCache. timestamp is fixed at creation and drives expiry;
     * the load task sets isPrefetched and completes prefetchTask.
     */
    public static class PrefetchData {
        public final ChunkKey chunk;
        public final long timestamp;
        public final double priority;
        public final AtomicBoolean isPrefetched;
        public final CompletableFuture<Boolean> prefetchTask;
        
        public PrefetchData(ChunkKey chunk, double priority) {
            this.chunk = chunk;
            this.timestamp = System.currentTimeMillis();
            this.priority = priority;
            this.isPrefetched = new AtomicBoolean(false);
            this.prefetchTask = new CompletableFuture<>();
        }
    }
    
    /**
     * Cleanup starts as soon as the object is built; loading runs on 4 workers and cleanup on a
     * 2-thread scheduler.
     */
    public ChunkPrefetcher(JavaPlugin plugin) {
        this.plugin = plugin;
        this.executor = Executors.newFixedThreadPool(4);
        this.scheduler = Executors.newScheduledThreadPool(2);
        this.movementPatterns = new ConcurrentHashMap<>();
        this.prefetchCache = new ConcurrentHashMap<>();
        
        startCleanupTask();
    }
    
    private void startCleanupTask() {
        scheduler.scheduleAtFixedRate(() -> {
            // Cache entries expire 60 s after creation, however often they are requested again;
            // patterns expire 120 s after their last addLocation. The first run is after 30 s,
            // then one every 30 s.
            long cutoff = System.currentTimeMillis() - 60000;
            prefetchCache.entrySet().removeIf(e -> e.getValue().timestamp < cutoff);
            movementPatterns.entrySet().removeIf(e -> e.getValue().lastUpdate < System.currentTimeMillis() - 120000);
        }, 30, 30, TimeUnit.SECONDS);
    }
    
    /**
     * Each call adds one sample, so a step is the distance moved between calls, and how far ahead
     * the path reaches depends on how often the caller invokes this.
     */
    public void trackPlayerMovement(Player player) {
        PlayerMovementPattern pattern = movementPatterns.computeIfAbsent(
            player.getUniqueId(), 
            k -> new PlayerMovementPattern(player.getUniqueId())
        );
        
        pattern.addLocation(player.getLocation());
        
        if (pattern.getConfidence() > confidenceThreshold) {
            // Loads use the player's current world, while the keys carry the world names recorded
            // in the history.
            prefetchChunks(player.getWorld(), pattern.getPredictedChunks(), pattern.getConfidence());
        }
    }
    
    private void prefetchChunks(World world, List<ChunkKey> chunks, double confidence) {
        for (int i = 0; i < chunks.size(); i++) {
            ChunkKey key = chunks.get(i);
            // Priority drops by 15% of confidence per position: index 0 gets the full confidence
            // and index 4 gets 0.4×. From index 7 on, as in prefetchArea with radius 2 or more, it
            // goes negative.
            double priority = confidence * (1.0 - i * 0.15);
            
            // An existing entry is reused, so its priority and timestamp stay from the first
            // request until it expires.
            PrefetchData data = prefetchCache.computeIfAbsent(key, k -> new PrefetchData(k, priority));
            
            // The flag is only set once the main-thread task loads the chunk, so calls made before
            // then submit the key again.
            if (!data.isPrefetched.get()) {
                executor.submit(() -> {
                    try {
                        // The worker only schedules the task; the chunk calls run on the server
                        // main thread. The catch sees only failures in scheduling, not failures
                        // inside the scheduled task.
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // isChunkLoaded asks without loading, so the entry is marked and
                            // completed only when this task loads the chunk. If the chunk was
                            // already loaded, the future stays pending and the entry gets
                            // resubmitted on later calls until it expires.
                            if (!world.isChunkLoaded(key.x, key.z)) {
                                world.getChunkAt(key.x, key.z).load(true);
                                data.isPrefetched.set(true);
                                data.prefetchTask.complete(true);
                            }
                        });
                    } catch (Exception e) {
                        data.prefetchTask.completeExceptionally(e);
                    }
                });
            }
        }
    }
    
    /**
     * Builds a (2r+1)² square of chunk keys around the centre's chunk; with radius 1 that is 9
     * keys. A negative radius yields none and nothing is loaded.
     */
    public void prefetchArea(World world, Location center, int radius) {
        int centerX = center.getBlockX() >> 4;
        int centerZ = center.getBlockZ() >> 4;
        
        List<ChunkKey> chunks = new ArrayList<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(new ChunkKey(world.getName(), centerX + x, centerZ + z));
            }
        }
        
        // Nearest chunks first, so they get the lowest index and highest priority. List.sort is
        // stable, so chunks at equal distance keep their x-then-z order.
        chunks.sort((a, b) -> {
            double distA = Math.sqrt(Math.pow(a.x - centerX, 2) + Math.pow(a.z - centerZ, 2));
            double distB = Math.sqrt(Math.pow(b.x - centerX, 2) + Math.pow(b.z - centerZ, 2));
            return Double.compare(distA, distB);
        });
        
        prefetchChunks(world, chunks, 1.0);
    }
    
    public Map<String, Object> getPrefetchStatistics() {
        Map<String, Object> stats = new HashMap<>();
        
        // Only entries still in the cache are counted, so this covers loads done within roughly
        // the last minute.
        int totalPrefetched = (int) prefetchCache.values().stream()
            .filter(d -> d.isPrefetched.get())
            .count();
        
        // Averages over all tracked patterns, including those with confidence 0; with no patterns
        // it reports 0.0.
        double avgConfidence = movementPatterns.values().stream()
            .mapToDouble(PlayerMovementPattern::getConfidence)
            .average()
            .orElse(0.0);
        
        stats.put("totalPrefetched", totalPrefetched);
        stats.put("cacheSize", prefetchCache.size());
        stats.put("trackedPlayers", movementPatterns.size());
        stats.put("averageConfidence", avgConfidence);
        
        return stats;
    }
    
    public void onPlayerQuit(Player player) {
        // The pattern goes at once instead of waiting for cleanup; the player's cache entries stay
        // until they expire.
        movementPatterns.remove(player.getUniqueId());
    }
    
    /**
     * Stops future cleanup runs, then gives load workers up to 5 s before interrupting them; tasks
     * already handed to the server scheduler are not cancelled here.
     */
    public void shutdown() {
        scheduler.shutdown();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }
    }
}
