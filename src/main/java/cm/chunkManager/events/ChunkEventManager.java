package cm.chunkManager.events;

import cm.chunkManager.ChunkManager;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;

/**
 * Hands chunk events to the listeners registered for their type, in the order they registered. A
 * load is a cache hit when the chunk is still in the plugin's timed chunk cache, and a miss
 * otherwise.
 */
public class ChunkEventManager {

    private final ChunkManager plugin;
    /**
     * Every type gets its list in the constructor, so get never returns null here. Copy-on-write
     * lists let a listener register another while an event is being fired; the new one is first
     * called on the next event.
     */
    private final Map<ChunkEventType, List<Consumer<ChunkEvent>>> listeners = new EnumMap<>(ChunkEventType.class);

    public enum ChunkEventType {
        PRE_LOAD, CACHE_HIT, UNLOAD, OPTIMIZATION_START
    }

    public static class ChunkEvent {
        private final ChunkEventType type;
        private final Chunk chunk;

        public ChunkEvent(ChunkEventType type, Chunk chunk) {
            this.type = type;
            this.chunk = chunk;
        }

        public ChunkEventType getType() {
            return type;
        }

        /**
         * Null for OPTIMIZATION_START, which concerns no single chunk.
         */
        public Chunk getChunk() {
            return chunk;
        }
    }

    public static class ChunkUnloadEvent extends ChunkEvent {
        public enum UnloadReason {
            AUTOMATIC
        }

        private final UnloadReason reason;

        public ChunkUnloadEvent(Chunk chunk, UnloadReason reason) {
            super(ChunkEventType.UNLOAD, chunk);
            this.reason = reason;
        }

        public UnloadReason getReason() {
            return reason;
        }
    }

    public ChunkEventManager(ChunkManager plugin) {
        this.plugin = plugin;
        for (ChunkEventType type : ChunkEventType.values()) {
            listeners.put(type, new CopyOnWriteArrayList<>());
        }
    }

    public void registerListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        listeners.get(type).add(listener);
    }

    /**
     * The player is the one that caused the load, or null when it is not known.
     */
    public void fireLoadEvent(Chunk chunk, boolean isNewChunk, Player player) {
        // The hit takes the chunk out of the cache before listeners run, so a later load of it
        // counts as a miss unless it is cached again.
        if (plugin.getChunkCache().isCached(chunk)) {
            plugin.getChunkCache().removeFromCache(chunk);
            fire(new ChunkEvent(ChunkEventType.CACHE_HIT, chunk));
        } else {
            fire(new ChunkEvent(ChunkEventType.PRE_LOAD, chunk));
        }
    }

    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fire(new ChunkUnloadEvent(chunk, reason));
    }

    public void fireOptimizationStartEvent() {
        fire(new ChunkEvent(ChunkEventType.OPTIMIZATION_START, null));
    }

    private void fire(ChunkEvent event) {
        // Listeners run on the calling thread in registration order; one that throws stops the
        // rest and the exception reaches the caller.
        for (Consumer<ChunkEvent> listener : listeners.get(event.getType())) {
            listener.accept(event);
        }
    }
}
