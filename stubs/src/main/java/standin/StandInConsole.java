// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    StandInConsole() {}

    public boolean hasPermission(String permission) { return true; }

    public void sendMessage(String message) {
        String line = ChatColor.stripColor(message);
        messages.add(line);
        System.out.println(line);
    }

    /** Every message sent so far, colour codes stripped. */
    public List<String> messages() {
        synchronized (messages) { return new ArrayList<>(messages); }
    }
}
