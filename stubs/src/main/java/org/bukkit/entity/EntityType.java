// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.entity;

public enum EntityType {
    ITEM, PLAYER, ZOMBIE, COW, VILLAGER, IRON_GOLEM
}
