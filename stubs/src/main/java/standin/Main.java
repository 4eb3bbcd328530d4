// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;

/** Console program: the working directory is the server folder; 20 ticks a second; one typed line per tick. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("."));
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.out.println("Error reading input: " + e);
            }
            lines.add("stop");
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; ) {
            server.tick();
            String line = lines.poll();
            if (line != null && !line.isBlank()) {
                try {
                    if (!run(server, line.trim())) break;
                } catch (Exception e) {
                    System.out.println("Error in '" + line.trim() + "': " + e);
                }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else next = System.nanoTime();
        }
        server.stop();
        System.exit(0);
    }

    private static boolean run(StandInServer s, String line) {
        String[] a = line.split("\\s+");
        // Besides stop, the words join, move, tp, quit, as, tab, summon and setblock belong to
        // this console only, each with its own argument order, and a line starting with a slash
        // skips them and goes straight to dispatch.
        switch (line.startsWith("/") ? "" : a[0].toLowerCase()) {
            case "stop" -> { return false; }
            case "join" -> s.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "move" -> s.move(player(s, a[1]), d(a[2]), d(a[3]), d(a[4]));
            case "tp" -> s.teleport(player(s, a[1]), world(s, a[2]), d(a[3]), d(a[4]), d(a[5]));
            case "quit" -> s.quit(player(s, a[1]));
            case "as" -> s.dispatch(player(s, a[1]), rest(a, 2));
            case "tab" -> {
                CommandSender who = a[1].equalsIgnoreCase("console") ? s.getConsoleSender() : player(s, a[1]);
                System.out.println("Completions: " + String.join(", ", s.tabComplete(who, rest(a, 2) + (a.length == 3 ? " " : ""))));
            }
            case "summon" -> s.summon(EntityType.valueOf(a[1].toUpperCase()), world(s, a[2]), d(a[3]), d(a[4]), d(a[5]),
                    a.length > 6 ? rest(a, 6) : null);
            case "setblock" -> s.setBlock(world(s, a[1]), (int) Math.floor(d(a[2])), (int) Math.floor(d(a[3])),
                    (int) Math.floor(d(a[4])), Material.valueOf(a[5].toUpperCase()));
            // Any other line goes to dispatch, which knows only plugin commands, not the built-in
            // commands a real server console accepts.
            default -> s.dispatch(s.getConsoleSender(), line);
        }
        return true;
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static String rest(String[] a, int from) { return String.join(" ", Arrays.copyOfRange(a, from, a.length)); }

    private static StandInPlayer player(StandInServer s, String name) {
        StandInPlayer p = s.player(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private static World world(StandInServer s, String name) {
        World w = s.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world named " + name);
        return w;
    }
}
