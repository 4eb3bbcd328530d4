// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();
    String getCustomName();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
}
