// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A flat world from its minimum height up, or an empty one: one FlatChunk object per coordinates, made on first use. */
final class FlatWorld implements World {
    final StandInServer server;
    private final String name;
    final int minHeight;
    final boolean empty;
    private final Map<Long, FlatChunk> chunks = new ConcurrentHashMap<>();

    FlatWorld(StandInServer server, String name, int minHeight, boolean empty) {
        this.server = server;
        this.name = name;
        this.minHeight = minHeight;
        this.empty = empty;
    }

    private static long key(int x, int z) { return (long) x << 32 | (z & 0xffffffffL); }

    public String getName() { return name; }
    public int getMinHeight() { return minHeight; }

    public Chunk getChunkAt(int x, int z) {
        FlatChunk c = chunks.computeIfAbsent(key(x, z), k -> new FlatChunk(this, x, z));
        c.load(true);
        return c;
    }

    public boolean isChunkLoaded(int x, int z) {
        FlatChunk c = chunks.get(key(x, z));
        return c != null && c.isLoaded();
    }

    public Chunk[] getLoadedChunks() { return chunks.values().stream().filter(FlatChunk::isLoaded).toArray(Chunk[]::new); }

    public List<Entity> getEntities() {
        return server.entities.stream().filter(e -> {
            Location l = e.getLocation();
            return l.getWorld() == this && isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
        }).collect(Collectors.toList());
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }
}
