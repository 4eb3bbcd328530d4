// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import static org.bukkit.Material.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/** Bedrock at the world's minimum height, stone to 60, dirt 61-63, grass at 64, air above, or only air in an empty world; only changed blocks are stored. */
final class FlatChunk implements Chunk {
    private static final Set<Material> TILES = Set.of(CHEST, FURNACE, HOPPER, SPAWNER);
    private final FlatWorld world;
    private final int x, z;
    private final Map<Integer, Material> changed = new ConcurrentHashMap<>();
    private boolean generated;
    private volatile boolean loaded;

    FlatChunk(FlatWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    private Material base(int y) {
        return world.empty || y < world.minHeight || y > 64 ? AIR : y == world.minHeight ? BEDROCK : y <= 60 ? STONE : y <= 63 ? DIRT : GRASS_BLOCK;
    }

    private void check(int y) {
        if (y < world.minHeight || y > 319) throw new IllegalArgumentException("y out of range: " + y);
    }

    private static int key(int x, int y, int z) { return (y + 64) << 8 | (x & 15) << 4 | (z & 15); }

    void set(int x, int y, int z, Material m) {
        check(y);
        if (m == base(y)) changed.remove(key(x, y, z));
        else changed.put(key(x, y, z), m);
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public boolean isLoaded() { return loaded; }

    public boolean load(boolean generate) {
        boolean fresh;
        synchronized (this) {
            if (loaded) return true;
            if (!generated && !generate) return false;
            fresh = !generated;
            generated = loaded = true;
        }
        world.server.events.call(new ChunkLoadEvent(this, fresh));
        return true;
    }

    public boolean unload() {
        synchronized (this) {
            if (!loaded) return false;
            loaded = false;
        }
        world.server.events.call(new ChunkUnloadEvent(this));
        return true;
    }

    public Entity[] getEntities() {
        // Unlike a real server, whose chunk loads itself for this call, an unloaded chunk gives an
        // empty array.
        return loaded ? world.server.entities.stream().filter(e -> e.in(this)).toArray(Entity[]::new) : new Entity[0];
    }

    public BlockState[] getTileEntities() {
        if (!loaded) return new BlockState[0];
        return changed.values().stream().filter(TILES::contains).map(m -> (BlockState) () -> m).toArray(BlockState[]::new);
    }

    public ChunkSnapshot getChunkSnapshot(boolean maxY, boolean biome, boolean biomeTempRain) {
        // All three flags are ignored, so getHighestBlockYAt always works; Bukkit's snapshot
        // throws for it unless the first flag was true.
        Map<Integer, Material> blocks = new HashMap<>(changed);
        return new ChunkSnapshot() {
            public Material getBlockType(int x, int y, int z) {
                check(y);
                return blocks.getOrDefault(key(x, y, z), base(y));
            }

            public int getHighestBlockYAt(int x, int z) {
                for (int y = 319; y > world.minHeight; y--) if (getBlockType(x, y, z) != AIR) return y;
                return world.minHeight;
            }
        };
    }

    @Override
    public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
