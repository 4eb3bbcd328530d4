/*
 * Tracks chunks in three structures: a FIFO queue of pending chunks, a concurrent keep-loaded set,
 * and an access-ordered timestamp map capped at maxCacheSize. addToQueue puts a chunk into both
 * the queue and the keep-loaded set and removes it from the timestamp map, so a chunk is not
 * queued again while it stays in the set. unloadDistantChunks unloads keep-loaded chunks that are
 * farther than a radius from every player in their world, and drops each chunk it manages to
 * unload from the set. Timestamp entries leave through LRU eviction, cleanExpiredCache or
 * clearAll.
 */
package cm.chunkManager.components;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCache {

    private final JavaPlugin plugin;
    private final Logger logger;

    private final ConcurrentLinkedQueue<Chunk> chunkQueue = new ConcurrentLinkedQueue<>();
    private final Set<Chunk> chunksToKeepLoaded = ConcurrentHashMap.newKeySet();

    // Кэш чанков с TTL
    private final Map<Chunk, Long> chunkCache;

    private final int maxCacheSize;
    /**
     * Compared against differences of System.currentTimeMillis, so it is in milliseconds.
     */
    private final int cacheExpirationTime;

    public ChunkCache(JavaPlugin plugin, int maxCacheSize, int cacheExpirationTime) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        this.maxCacheSize = maxCacheSize;
        this.cacheExpirationTime = cacheExpirationTime;

        // LRU кэш для чанков
        this.chunkCache = new LinkedHashMap<Chunk, Long>(maxCacheSize + 1, 0.75f, true) {
            // Runs after each put, and the access-order flag means that put and get refresh an
            // entry's position. Example: with maxCacheSize 2, putting A, then B, then C evicts A.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Chunk, Long> eldest) {
                return size() > maxCacheSize;
            }
        };
    }

    // ==================== УПРАВЛЕНИЕ ОЧЕРЕДЬЮ ====================

    public void addToQueue(Chunk chunk) {
        // A chunk already in the keep-loaded set is not queued, even if it got there through
        // addToKeepLoaded rather than this method. The queue contains check is a linear scan.
        if (!chunkQueue.contains(chunk) && !chunksToKeepLoaded.contains(chunk)) {
            chunkQueue.add(chunk);
            chunksToKeepLoaded.add(chunk);

            if (chunkCache.containsKey(chunk)) {
                chunkCache.remove(chunk);
            }
        }
    }

    public Chunk pollFromQueue() {
        // Returns null when the queue is empty. A polled chunk stays in the keep-loaded set.
        return chunkQueue.poll();
    }

    public boolean isQueueEmpty() {
        return chunkQueue.isEmpty();
    }

    public int getQueueSize() {
        return chunkQueue.size();
    }

    // ==================== УПРАВЛЕНИЕ КЭШЕМ ====================

    public void addToCache(Chunk chunk) {
        // Re-adding a chunk refreshes its timestamp and can evict the least recently used entry.
        chunkCache.put(chunk, System.currentTimeMillis());
    }

    public void removeFromCache(Chunk chunk) {
        chunkCache.remove(chunk);
    }

    public boolean isCached(Chunk chunk) {
        // Doesn't check age, so an entry past its expiration time still counts until
        // cleanExpiredCache runs.
        return chunkCache.containsKey(chunk);
    }

    // ==================== УПРАВЛЕНИЕ КЭШЕМ ЗАГРУЖЕННЫХ ЧАНКОВ ====================

    public void addToKeepLoaded(Chunk chunk) {
        chunksToKeepLoaded.add(chunk);
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        chunksToKeepLoaded.remove(chunk);
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        return chunksToKeepLoaded.contains(chunk);
    }

    public Set<Chunk> getChunksToKeepLoaded() {
        // Returns a copy, so changes made by the caller don't reach the live set.
        return new HashSet<>(chunksToKeepLoaded);
    }

    public int getKeepLoadedSize() {
        return chunksToKeepLoaded.size();
    }

    // ==================== ОЧИСТКА ====================

    public void cleanExpiredCache() {
        long currentTime = System.currentTimeMillis();
        // Example: with an expiration time of 60000, an entry added at t=0 survives a cleanup at
        // t=60000 and is removed at t=60001.
        chunkCache.entrySet().removeIf(entry ->
                (currentTime - entry.getValue()) > cacheExpirationTime);
    }

    public void clearAll() {
        chunkQueue.clear();
        chunksToKeepLoaded.clear();
        chunkCache.clear();
    }

    // ==================== УТИЛИТЫ ====================

    public boolean isChunkNearPlayer(Chunk chunk, Player player, int radius) {
        // World objects are compared by reference.
        if (chunk.getWorld() != player.getWorld()) {
            return false;
        }

        // The shift floors to a chunk coordinate: block 15 gives chunk 0, and block -1 gives chunk
        // -1.
        int chunkX = player.getLocation().getBlockX() >> 4;
        int chunkZ = player.getLocation().getBlockZ() >> 4;

        int deltaX = Math.abs(chunk.getX() - chunkX);
        int deltaZ = Math.abs(chunk.getZ() - chunkZ);

        // Square distance. Example: radius 2 covers a 5x5 block of chunks centred on the player's
        // chunk.
        return deltaX <= radius && deltaZ <= radius;
    }

    /**
     * centerX and centerZ are chunk coordinates, and getChunkAt loads any chunk that isn't loaded
     * yet. Example: radius 3 returns 49 chunks.
     */
    public Set<Chunk> getChunksAroundLocation(World world, int centerX, int centerZ, int radius) {
        Set<Chunk> chunks = new HashSet<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(world.getChunkAt(centerX + x, centerZ + z));
            }
        }
        return chunks;
    }

    public int unloadDistantChunks(Set<World> blacklistedWorlds, int dynamicRadius) {
        int unloadedCount = 0;
        // Iterates over a copy so that chunks can be removed from the live set inside the loop.
        Set<Chunk> snapshot = new HashSet<>(chunksToKeepLoaded);

        for (Chunk chunk : snapshot) {
            if (blacklistedWorlds.contains(chunk.getWorld())) {
                continue;
            }

            // Проверяем расстояние до всех игроков в мире
            boolean shouldUnload = true;
            // One player in range is enough to keep a chunk. In a world with no players, every
            // keep-loaded chunk outside the blacklist is a candidate for unloading.
            for (Player player : chunk.getWorld().getPlayers()) {
                if (isChunkNearPlayer(chunk, player, dynamicRadius)) {
                    shouldUnload = false;
                    break;
                }
            }

            // A chunk that is already unloaded, or whose unload returns false or throws, stays in
            // the set and is checked again on the next pass.
            if (shouldUnload && chunk.isLoaded()) {
                try {
                    if (chunk.unload()) {
                        chunksToKeepLoaded.remove(chunk);
                        unloadedCount++;
                    }
                } catch (Exception ex) {
                    logger.severe("Failed to unload chunk: " + chunk.toString());
                }
            }
        }

        return unloadedCount;
    }
}
