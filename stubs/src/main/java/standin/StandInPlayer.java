// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class StandInPlayer extends Ent implements Player {
    private final String name;
    private final boolean op;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    StandInPlayer(String name, boolean op, Location at) {
        super(EntityType.PLAYER, null, at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    /**
     * Every permission follows op here, whereas Bukkit also grants non-ops the permissions whose
     * default is true.
     */
    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(String message) {
        String line = ChatColor.stripColor(message);
        messages.add(line);
        System.out.println("[" + name + "] " + line);
    }

    /** Every message sent so far, colour codes stripped. */
    public List<String> messages() {
        synchronized (messages) { return new ArrayList<>(messages); }
    }
}
