// Stand-in for the Bukkit/Paper server (not the real one).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The stand-in host: worlds, players, plug-ins, commands, events and a tick-driven scheduler. */
public final class StandInServer implements Server {
    private final File folder;
    private final Thread mainThread = Thread.currentThread();
    private final List<String> log = new ArrayList<>();
    private final SimpleFormatter formatter = new SimpleFormatter();
    private final Logger logger = logger("Server");
    private final List<World> worlds;
    final List<Ent> entities = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final StandInConsole console = new StandInConsole();
    final Events events = new Events();
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<JavaPlugin, String> plugins = Collections.synchronizedMap(new LinkedHashMap<>());

    public StandInServer(File folder) {
        this.folder = folder.getAbsoluteFile();
        this.folder.mkdirs();
        // Exactly these three flat worlds exist, and unlike a real server none of them is read
        // from disk or from server settings.
        worlds = List.of(new FlatWorld(this, "world", -64, false), new FlatWorld(this, "world_nether", 0, false),
                new FlatWorld(this, "world_the_end", 0, true));
        Bukkit.setServer(this);
    }

    private Logger logger(String name) {
        Logger l = new Logger(name, null) {};
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String line = ChatColor.stripColor(formatter.formatMessage(r));
                synchronized (log) {
                    log.add(line);
                    System.out.println("[" + r.getLevel() + "] [" + name + "] " + line);
                }
                if (r.getThrown() != null) r.getThrown().printStackTrace();
            }

            public void flush() {}
            public void close() {}
        });
        return l;
    }

    /** Enables every plugins/*.jar, in name order; a jar that fails is logged and skipped. */
    public List<JavaPlugin> loadPlugins() {
        List<JavaPlugin> enabled = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, n) -> n.endsWith(".jar"));
        if (jars == null) return enabled;
        // Jars load in file-name order only, whereas a real server orders plugins by their depend,
        // softdepend and loadbefore entries.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                enabled.add(enablePlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader())));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not load " + jar.getName() + ": " + e, e);
            }
        }
        return enabled;
    }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    /** Reads plugin.yml from the loader, makes the main class, its commands and data folder, then calls onEnable. */
    public JavaPlugin enablePlugin(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) throw new IllegalArgumentException("no plugin.yml");
        Map<?, ?> yml;
        try (InputStream in = url.openStream()) {
            yml = new Yaml().load(in) instanceof Map<?, ?> m ? m : Map.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = str(yml.get("name")), desc = name + " v" + yml.get("version");
        JavaPlugin plugin = instantiate(str(yml.get("main")), loader);
        Map<String, PluginCommand> cmds = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cs) cs.forEach((k, v) -> {
            Map<?, ?> c = v instanceof Map<?, ?> m ? m : Map.of();
            String n = String.valueOf(k).toLowerCase();
            cmds.put(n, new PluginCommand(n, str(c.get("usage")), plugin));
        });
        plugin.init(this, new File(folder, "plugins/" + name), loader, logger(name), cmds, new PluginDescriptionFile(str(yml.get("version"))));
        // On a clash the first plugin keeps the bare name and the later plugin's command cannot be
        // reached, whereas Bukkit would still register it under its plugin-name prefix.
        cmds.forEach(commands::putIfAbsent);
        plugin.getLogger().info("Enabling " + desc);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            cmds.forEach(commands::remove);
            throw new IllegalStateException("Error enabling " + desc + ": " + t, t);
        }
        plugins.put(plugin, desc);
        return plugin;
    }

    private static JavaPlugin instantiate(String main, ClassLoader loader) {
        try {
            return Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make main class " + main + ": " + e, e);
        }
    }

    public void tick() {
        if (!isPrimaryThread()) throw new IllegalStateException("tick() off the main thread");
        // Only scheduled tasks advance, and unlike a real server, worlds and entities get no
        // per-tick work here.
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ticks until done (checked before each tick), ~1 ms apart; false once maxTicks have passed. */
    public boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; ; i++) {
            if (done.getAsBoolean()) return true;
            if (i >= maxTicks) return false;
            tick();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    StandInPlayer player(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public StandInPlayer join(String name, boolean op) {
        if (player(name) != null) throw new IllegalArgumentException(name + " is already online");
        StandInPlayer p = new StandInPlayer(name, op, new Location(worlds.get(0), 0.5, 65, 0.5));
        // No login or join event is fired here, unlike Bukkit, which calls PlayerJoinEvent when a
        // player joins.
        players.add(p);
        entities.add(p);
        p.moveTo(p.getLocation());
        return p;
    }

    public void move(Player player, double x, double y, double z) {
        Location from = player.getLocation(), to = new Location(from.getWorld(), x, y, z);
        // Whatever listeners do to the event is not read, so the player moves even if the event is
        // cancelled, unlike Bukkit.
        events.call(new PlayerMoveEvent(player, from, to));
        ((Ent) player).moveTo(to);
    }

    public void teleport(Player player, World world, double x, double y, double z) {
        Location to = new Location(world, x, y, z);
        // As with move, a cancelled teleport event still moves the player.
        events.call(new PlayerTeleportEvent(player, player.getLocation(), to));
        ((Ent) player).moveTo(to);
    }

    public void quit(Player player) {
        events.call(new PlayerQuitEvent(player));
        players.remove(player);
        entities.remove(player);
    }

    /** Runs "/name args" or "name args"; false (and "Unknown command" sent) only for an unknown command. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        // Only commands declared in plugin.yml are known here, whereas a real server also has its
        // built-in commands.
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command");
            return false;
        }
        return cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for the last word of the line as typed; a null answer means online player names. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || parts.length < 2) return new ArrayList<>();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        String last = args[args.length - 1];
        List<String> found = cmd.tabComplete(sender, parts[0], args);
        if (found == null) found = players.stream().map(StandInPlayer::getName).collect(Collectors.toList());
        return found.stream().filter(s -> s.regionMatches(true, 0, last, 0, last.length())).collect(Collectors.toList());
    }

    public Entity summon(EntityType type, World world, double x, double y, double z, String customName) {
        Ent e = Ent.of(type, customName, new Location(world, x, y, z));
        entities.add(e);
        e.moveTo(e.getLocation());
        return e;
    }

    public void setBlock(World world, int x, int y, int z, Material material) {
        ((FlatChunk) world.getChunkAt(x >> 4, z >> 4)).set(x, y, z, material);
    }

    public List<String> logLines() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** Disables the plug-ins in reverse order, cancels their tasks and stops the async pool. */
    public void stop() {
        List<Map.Entry<JavaPlugin, String>> list;
        synchronized (plugins) {
            list = new ArrayList<>(plugins.entrySet());
            plugins.clear();
        }
        Collections.reverse(list);
        for (Map.Entry<JavaPlugin, String> e : list) {
            JavaPlugin p = e.getKey();
            p.getLogger().info("Disabling " + e.getValue());
            try {
                p.onDisable();
            } catch (Throwable t) {
                p.getLogger().log(Level.SEVERE, "Error disabling " + e.getValue() + ": " + t, t);
            }
            p.setEnabled(false);
            scheduler.cancelTasks(p);
        }
        scheduler.shutdown();
    }

    public StandInConsole getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return events; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<StandInPlayer> getOnlinePlayers() { return List.copyOf(players); }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public List<World> getWorlds() { return worlds; }
    public boolean getOnlineMode() { return false; }
    /**
     * This is a fixed string, whereas a real server's version string also carries its build.
     */
    public String getVersion() { return "1.21"; }
    public String getName() { return "StandIn"; }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public int broadcastMessage(String message) {
        List<StandInPlayer> to = getOnlinePlayers();
        to.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return to.size() + 1;
    }
}
