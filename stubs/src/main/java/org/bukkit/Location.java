// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

import org.bukkit.util.Vector;

public class Location {
    /**
     * Fixed here, unlike Bukkit's mutable Location, and without yaw or pitch.
     */
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector toVector() { return new Vector(x, y, z); }
}
