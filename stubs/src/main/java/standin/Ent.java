// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;

/** An entity of the stand-in world; it belongs to whatever chunk its location is in. */
class Ent implements Entity {
    private final EntityType type;
    private final String customName;
    private final UUID id;
    private volatile Location location;

    Ent(EntityType type, String customName, Location location, UUID id) {
        this.type = type;
        this.customName = customName;
        this.location = location;
        this.id = id;
    }

    static Ent of(EntityType type, String name, Location at) {
        return switch (type) {
            case ZOMBIE -> new Mob(type, name, at);
            // A cow here is only a LivingEntity; on a real server it also implements Cow and
            // Animals.
            case COW -> new Animal(type, name, at);
            case VILLAGER -> new Trader(type, name, at);
            case IRON_GOLEM -> new Golem(type, name, at);
            // An item is a plain Entity here, whereas a real server's item implements Item.
            case ITEM -> new Ent(type, name, at, UUID.randomUUID());
            default -> throw new IllegalArgumentException("cannot summon " + type);
        };
    }

    public EntityType getType() { return type; }
    public String getCustomName() { return customName; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }

    void moveTo(Location to) {
        location = to;
        to.getChunk();
    }

    boolean in(Chunk c) {
        Location l = location;
        return l.getWorld() == c.getWorld() && l.getBlockX() >> 4 == c.getX() && l.getBlockZ() >> 4 == c.getZ();
    }

    static final class Mob extends Ent implements Monster {
        Mob(EntityType t, String n, Location l) { super(t, n, l, UUID.randomUUID()); }
    }

    static final class Animal extends Ent implements LivingEntity {
        Animal(EntityType t, String n, Location l) { super(t, n, l, UUID.randomUUID()); }
    }

    static final class Trader extends Ent implements Villager {
        Trader(EntityType t, String n, Location l) { super(t, n, l, UUID.randomUUID()); }
    }

    static final class Golem extends Ent implements IronGolem {
        Golem(EntityType t, String n, Location l) { super(t, n, l, UUID.randomUUID()); }
    }
}
