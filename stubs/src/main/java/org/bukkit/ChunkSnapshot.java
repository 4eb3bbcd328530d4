// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

public interface ChunkSnapshot {
    int getHighestBlockYAt(int x, int z);
    Material getBlockType(int x, int y, int z);
}
