// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

public enum Material {
    AIR, FARMLAND, BEDROCK, STONE, DIRT, GRASS_BLOCK, REDSTONE_WIRE, PISTON, CHEST, FURNACE, HOPPER, SPAWNER
}
