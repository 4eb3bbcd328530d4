// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<Player> getPlayers();
    int getMinHeight();
}
