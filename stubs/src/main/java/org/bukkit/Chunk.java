// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isLoaded();
    boolean load(boolean generate);
    boolean unload();
    Entity[] getEntities();
    BlockState[] getTileEntities();
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
