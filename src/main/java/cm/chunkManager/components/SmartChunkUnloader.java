/*
 * Keeps a decaying heat score for each loaded chunk and uses it to choose cold chunks to unload.
 * Chunk load and access events, plus a once-per-second scan of online players, raise heat in
 * visited chunks, in nearby chunks and in chunks around each player's predicted position. An
 * asynchronous timer scales heat down toward zero. performSmartUnload asks identifyColdChunks for
 * the coldest loaded chunks of a world, skips any within three chunks of a player, and hands the
 * rest to the ChunkProcessor. Both maps are concurrent because the decay timer runs off the main
 * thread.
 */
package cm.chunkManager.components;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SmartChunkUnloader {

    private final JavaPlugin plugin;
    private final Map<ChunkIdentifier, ChunkHeatData> heatMap;
    private final Map<UUID, PlayerMovementData> playerMovement;
    private final ChunkProcessor chunkProcessor;

    // Configuration
    private final long heatDecayInterval = 5000; // 5 seconds
    /**
     * Used as the base of a power: each decay run multiplies heat by 0.95^t, where t is the
     * fraction of a minute since last access, capped at 1, so the factor ranges from 1.0 for a
     * just-accessed chunk down to 0.95.
     */
    private final double heatDecayRate = 0.95; // 5% cooldown per interval
    private final double visitHeatIncrease = 10.0;
    private final double proximityHeatBonus = 5.0;
    private final double entityDensityMultiplier = 1.5;
    /**
     * Shared by identifyColdChunks and getHeatMapStats, so the stats' cold count uses the same
     * cut-off as unloading.
     */
    private final double coldThreshold = 1.0; // Chunks below this are considered cold
    /**
     * Measured from when the ChunkHeatData was created, which can be before the chunk load event
     * if proximity heating created the entry first.
     */
    private final long minChunkAge = 30000; // 30 seconds minimum age

    public SmartChunkUnloader(JavaPlugin plugin, ChunkProcessor processor) {
        this.plugin = plugin;
        this.chunkProcessor = processor;
        this.heatMap = new ConcurrentHashMap<>();
        this.playerMovement = new ConcurrentHashMap<>();

        // Both timers start here, and the constructor keeps no handle to them.
        startHeatDecayTask();
        startMovementTracker();
    }

    /**
     * The interval is converted from milliseconds to ticks at 50 ms per tick, so 5000 / 50 = 100
     * ticks. The asynchronous run means decayHeatValues executes on a scheduler worker thread.
     */
    private void startHeatDecayTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                decayHeatValues();
            }
        }.runTaskTimerAsynchronously(plugin,
                heatDecayInterval / 50,
                heatDecayInterval / 50);
    }

    /**
     * Runs every 20 ticks on the main thread, so each player contributes one location sample per
     * second and the chunk lookups below happen on the server thread.
     */
    private void startMovementTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    trackPlayerMovement(player);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * A chunk inside both the 5x5 area around the player and the area around the predicted point
     * receives both bonuses in the same run.
     */
    private void trackPlayerMovement(Player player) {
        PlayerMovementData data = playerMovement.computeIfAbsent(
                player.getUniqueId(),
                k -> new PlayerMovementData()
        );

        data.addLocation(player.getLocation());

        // Update nearby chunks heat
        updateNearbyChunkHeat(player.getLocation(), proximityHeatBonus);

        // Predict next chunks based on movement direction
        Set<Chunk> predictedChunks = data.getPredictedChunks(2);
        for (Chunk chunk : predictedChunks) {
            increaseChunkHeat(chunk, proximityHeatBonus * 0.5);
        }
    }

    /**
     * Only this path sets entityCount and hasImportantEntities; a chunk whose entry was created
     * elsewhere keeps 0 entities and a multiplier of 1 until it is loaded again.
     */
    public void onChunkLoad(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();

        // Check for entities to adjust heat
        updateChunkEntityData(chunk, data);
    }

    /**
     * The whole record is discarded, so a reloaded chunk starts over at heat 5.0 with a fresh age.
     */
    public void onChunkUnload(Chunk chunk) {
        heatMap.remove(new ChunkIdentifier(chunk));
    }

    /**
     * The +10 is scaled by the entity multiplier, so a chunk holding 20 entities gains 30.
     */
    public void onChunkAccess(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();

        // Significant heat increase on explicit access
        increaseChunkHeat(chunk, visitHeatIncrease);
    }

    private void updateChunkEntityData(Chunk chunk, ChunkHeatData data) {
        // Count entities and tile entities
        int entities = chunk.getEntities().length;
        int tileEntities = chunk.getTileEntities().length;

        data.entityCount = entities + tileEntities;
        data.hasImportantEntities = hasImportantEntities(chunk);

        if (data.hasImportantEntities) {
            // Doubles whatever heat the entry has; a fresh entry goes from 5.0 to 10.0. This path
            // bypasses the 1000 cap in increaseChunkHeat.
            data.updateHeat(data.getHeatValue() * 2.0);
        }
    }

    /**
     * True for any villager, iron golem or custom-named entity, or for more than five tile
     * entities even when there are no entities at all.
     */
    private boolean hasImportantEntities(Chunk chunk) {
        // Check for villagers, iron golems, named entities, or many tile entities
        return Arrays.stream(chunk.getEntities())
                .anyMatch(entity ->
                        entity instanceof Villager ||
                                entity instanceof IronGolem ||
                                entity.getCustomName() != null
                ) || chunk.getTileEntities().length > 5;
    }

    private void increaseChunkHeat(Chunk chunk, double amount) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());

        // Validate inputs to prevent numerical issues
        double entityMultiplier = Math.max(1.0, Math.min(10.0, 1.0 + (data.entityCount * 0.1)));
        double adjustedAmount = Math.max(0.0, amount * entityMultiplier);

        // Safely update heat value with bounds checking
        double currentHeat = data.getHeatValue();
        // Clamping to [0, 1000] bounds heat no matter how many bonuses stack in one tick.
        double newHeat = Math.max(0.0, Math.min(1000.0, currentHeat + adjustedAmount));

        data.updateHeat(newHeat);
    }

    private void updateNearbyChunkHeat(Location location, double baseHeat) {
        World world = location.getWorld();
        if (world == null) return;

        // Shifting by 4 divides by the 16-block chunk width and rounds toward negative infinity,
        // so block -1 maps to chunk -1.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        // Update heat for chunks in a 5x5 area
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Heat falls off with Euclidean chunk distance: the centre gets 5.0, an edge
                // neighbour 2.5, and a (2,2) corner 5 / (1 + 2.83), about 1.31.
                double distance = Math.sqrt(dx * dx + dz * dz);
                double heat = baseHeat / (1 + distance);

                // getChunkAt would load a missing chunk, so only already loaded chunks are heated.
                if (world.isChunkLoaded(centerX + dx, centerZ + dz)) {
                    increaseChunkHeat(world.getChunkAt(centerX + dx, centerZ + dz), heat);
                }
            }
        }
    }

    /**
     * Runs on the async timer while main-thread code writes the same entries. ConcurrentHashMap
     * iteration tolerates this and sees a weakly consistent view.
     */
    private void decayHeatValues() {
        heatMap.entrySet().forEach(entry -> {
            ChunkHeatData data = entry.getValue();
            double currentHeat = data.getHeatValue();

            // Reset non-positive or invalid values
            if (currentHeat <= 0.0 || !Double.isFinite(currentHeat)) {
                data.updateHeat(0.0);
                return;
            }

            // Base decay
            long timeSinceAccess = data.getTimeSinceLastAccess();
            // A negative gap is possible only if the system clock moved backwards.
            if (timeSinceAccess < 0) return; // Safety check

            // Safe decay calculation with bounds checking
            double timeFactor = Math.min(1.0, Math.max(0.0, timeSinceAccess / 60000.0));
            double decayMultiplier = Math.pow(heatDecayRate, timeFactor);
            double newHeat = Math.max(0.0, Math.min(1000.0, currentHeat * decayMultiplier));

            // Keep a minimum heat for chunks with important entities
            if (data.hasImportantEntities) {
                // The floor of 5.0 keeps these chunks above coldThreshold. identifyColdChunks also
                // excludes them directly.
                newHeat = Math.max(newHeat, 5.0);
            }

            data.updateHeat(newHeat);
        });
    }

    /**
     * Returns at most maxChunks loaded chunks of this world, coldest first. A chunk is cold only
     * if its heat is under coldThreshold, it is older than minChunkAge, and it has no important
     * entities. Chunks found unloaded after the limit are dropped without being loaded, so fewer
     * than maxChunks may come back.
     */
    public List<Chunk> identifyColdChunks(World world, int maxChunks) {
        // Create a safe copy first with validated data
        List<AbstractMap.SimpleEntry<ChunkIdentifier, Double>> coldChunkSnapshot =
                heatMap.entrySet().stream()
                        .filter(entry -> entry.getKey().worldName.equals(world.getName()))
                        .filter(entry -> {
                            // All three conditions must hold. A fresh chunk at 5.0 left untouched
                            // needs about 32 runs at 0.95 (over 160 s) to fall below 1.0.
                            ChunkHeatData data = entry.getValue();
                            return data.getHeatValue() < coldThreshold &&
                                    data.getAge() > minChunkAge &&
                                    !data.hasImportantEntities;
                        })
                        .map(entry -> {
                            double heat = entry.getValue().getHeatValue();
                            // Validate heat value
                            if (Double.isNaN(heat) || Double.isInfinite(heat)) {
                                heat = 0.0;
                            }
                            return new AbstractMap.SimpleEntry<>(entry.getKey(), heat);
                        })
                        .collect(Collectors.toList());

        // Sort the snapshot using proper comparison
        coldChunkSnapshot.sort((a, b) -> {
            double heat1 = a.getValue();
            double heat2 = b.getValue();

            if (Double.isNaN(heat1)) heat1 = 0.0;
            if (Double.isNaN(heat2)) heat2 = 0.0;

            return Double.compare(heat1, heat2);
        });

        // Convert to chunks
        return coldChunkSnapshot.stream()
                .limit(maxChunks)
                // isChunkLoaded asks without loading, so only loaded chunks are fetched.
                .filter(entry -> world.isChunkLoaded(entry.getKey().x, entry.getKey().z))
                .map(entry -> {
                    ChunkIdentifier id = entry.getKey();
                    return world.getChunkAt(id.x, id.z);
                })
                .collect(Collectors.toList());
    }

    /**
     * The count returned is the number of chunks handed to unload tasks; the unloads themselves
     * finish later.
     */
    public int performSmartUnload(World world, int targetUnloadCount) {
        List<Chunk> coldChunks = identifyColdChunks(world, targetUnloadCount);
        AtomicInteger unloadedCount = new AtomicInteger(0);

        // Chunks rejected as near a player are not replaced by other candidates, so the returned
        // count can be below targetUnloadCount.
        for (Chunk chunk : coldChunks) {
            // Double-check chunk is still valid for unloading
            if (!isChunkSafeToUnload(chunk)) continue;

            unloadedCount.incrementAndGet();
            chunkProcessor.submitUnloadTask(chunk)
                    .thenRun(() -> {
                        // This runs on whichever thread completes the future. The entry may
                        // already be gone through onChunkUnload, and a second remove is harmless.
                        heatMap.remove(new ChunkIdentifier(chunk));
                    });
        }

        return unloadedCount.get();
    }

    /**
     * Uses Chebyshev distance, so each player protects a 7x7 chunk square. With a player in chunk
     * (10,10), chunk (13,7) is kept and chunk (14,10) may unload.
     */
    private boolean isChunkSafeToUnload(Chunk chunk) {
        // Check for players nearby
        for (Player player : chunk.getWorld().getPlayers()) {
            Location playerLoc = player.getLocation();
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;

            int distance = Math.max(
                    Math.abs(chunk.getX() - playerChunkX),
                    Math.abs(chunk.getZ() - playerChunkZ)
            );

            if (distance <= 3) return false; // Don't unload near players
        }

        return true;
    }

    /**
     * Covers every world in the heat map. Counts are boxed as Integer for totalChunks and Long for
     * coldChunks and hotChunks, and averageHeat is 0.0 for an empty map.
     */
    public Map<String, Object> getHeatMapStats() {
        Map<String, Object> stats = new HashMap<>();

        double totalHeat = heatMap.values().stream()
                .mapToDouble(ChunkHeatData::getHeatValue)
                .sum();

        double averageHeat = heatMap.isEmpty() ? 0.0 : totalHeat / heatMap.size();

        long coldChunks = heatMap.values().stream()
                .filter(data -> data.getHeatValue() < coldThreshold)
                .count();

        long hotChunks = heatMap.values().stream()
                .filter(data -> data.getHeatValue() > 50.0)
                .count();

        stats.put("totalChunks", heatMap.size());
        stats.put("averageHeat", averageHeat);
        stats.put("coldChunks", coldChunks);
        stats.put("hotChunks", hotChunks);
        stats.put("totalHeat", totalHeat);

        return stats;
    }

    /**
     * A returning player starts with no history, so no prediction exists until three new samples
     * arrive.
     */
    public void onPlayerQuit(Player player) {
        playerMovement.remove(player.getUniqueId());
    }

    /**
     * Only the two maps are emptied; the scheduled timers are left as they are.
     */
    public void cleanup() {
        heatMap.clear();
        playerMovement.clear();
    }

    // Data Classes
    public static class ChunkIdentifier {
        /**
         * Keys use the world name and chunk coordinates rather than the Chunk object, so different
         * Chunk instances for the same place share one entry.
         */
        public final String worldName;
        public final int x;
        public final int z;

        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier)) return false;
            ChunkIdentifier that = (ChunkIdentifier) o;
            // The integer coordinates are compared before the string so that most mismatches are
            // rejected cheaply.
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldName, x, z);
        }
    }

    public static class ChunkHeatData {
        /**
         * The atomic and volatile fields let the async decay thread see values written on the main
         * thread.
         */
        private final AtomicLong lastAccess;
        private final AtomicLong loadTime;
        private final AtomicInteger visitCount;
        private volatile double heatValue;
        private volatile double peakHeat;
        private volatile boolean hasImportantEntities;
        private volatile int entityCount;

        public ChunkHeatData() {
            this.lastAccess = new AtomicLong(System.currentTimeMillis());
            this.loadTime = new AtomicLong(System.currentTimeMillis());
            this.visitCount = new AtomicInteger(0);
            // Starting above coldThreshold means a new chunk is not immediately a candidate for
            // unloading.
            this.heatValue = 5.0; // Starting heat for new chunks
            this.peakHeat = 5.0;
        }

        public void recordVisit() {
            this.lastAccess.set(System.currentTimeMillis());
            this.visitCount.incrementAndGet();
        }

        /**
         * peakHeat records the highest value ever passed in, including values that later decay
         * away.
         */
        public void updateHeat(double newHeat) {
            this.heatValue = newHeat;
            if (newHeat > peakHeat) {
                this.peakHeat = newHeat;
            }
        }

        public double getHeatValue() { return heatValue; }
        public long getAge() { return System.currentTimeMillis() - loadTime.get(); }
        public long getTimeSinceLastAccess() { return System.currentTimeMillis() - lastAccess.get(); }
        public int getVisitCount() { return visitCount.get(); }
    }

    public static class PlayerMovementData {
        /**
         * A plain LinkedList, touched only by the main-thread movement tracker and onPlayerQuit.
         */
        private final Queue<Location> recentLocations;
        /**
         * At one sample per second this covers roughly the last 50 seconds.
         */
        private final int maxHistory = 50;
        private Location predictedDestination;
        private double averageSpeed;
        private double directionX, directionZ;

        public PlayerMovementData() {
            this.recentLocations = new LinkedList<>();
        }

        public void addLocation(Location loc) {
            recentLocations.offer(loc);
            if (recentLocations.size() > maxHistory) {
                recentLocations.poll();
            }
            calculateMovementPattern();
        }

        private void calculateMovementPattern() {
            // At least three samples, which means three tracker runs, are needed before any
            // prediction is made.
            if (recentLocations.size() < 3) return;

            List<Location> locs = new ArrayList<>(recentLocations);
            int size = locs.size();

            // Calculate average speed and direction
            double totalSpeed = 0;
            double avgDirX = 0, avgDirZ = 0;

            for (int i = 1; i < size; i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);

                double dx = curr.getX() - prev.getX();
                double dz = curr.getZ() - prev.getZ();
                double dist = Math.sqrt(dx * dx + dz * dz);

                totalSpeed += dist;
                avgDirX += dx;
                avgDirZ += dz;
            }

            // The sum of per-step deltas telescopes, so the direction equals (last - first) / (n -
            // 1): the net displacement per sample.
            averageSpeed = totalSpeed / (size - 1);
            directionX = avgDirX / (size - 1);
            directionZ = avgDirZ / (size - 1);

            // Predict position ten samples ahead based on the average direction
            Location last = locs.get(size - 1);
            // Ten samples ahead is about ten seconds. A player moving 4 blocks per second east is
            // predicted 40 blocks, 2.5 chunks, further east.
            double predictX = last.getX() + directionX * 10;
            double predictZ = last.getZ() + directionZ * 10;

            // The world and Y come from the latest sample.
            predictedDestination = new Location(last.getWorld(), predictX, last.getY(), predictZ);
        }

        /**
         * Returns the loaded ones of the (2r+1)^2 chunks around the predicted point, at most 25
         * for radius 2, and an empty set until a prediction exists.
         */
        public Set<Chunk> getPredictedChunks(int radius) {
            Set<Chunk> chunks = new HashSet<>();
            if (predictedDestination == null) return chunks;

            World world = predictedDestination.getWorld();
            int centerX = predictedDestination.getBlockX() >> 4;
            int centerZ = predictedDestination.getBlockZ() >> 4;

            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (world.isChunkLoaded(centerX + x, centerZ + z)) {
                        chunks.add(world.getChunkAt(centerX + x, centerZ + z));
                    }
                }
            }

            return chunks;
        }
    }
}
