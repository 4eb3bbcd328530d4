package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import cm.chunkManager.components.SmartChunkUnloader;
import standin.StandInConsole;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * A stand-in server in a folder, with ChunkManager enabled from the test class path the way the
 * server loads a plug-in.
 */
final class Harness implements AutoCloseable {
    final StandInServer server;
    final ChunkManager plugin;
    final StandInConsole console;
    final Path dataFolder;

    /**
     * Each pair of strings replaces text of the bundled config.yml, which is written before the
     * plug-in is enabled. With none, the plug-in writes its own config or keeps the one there.
     */
    Harness(Path folder, String... replacements) throws IOException {
        // The server keeps plug-in data under plugins/<name> in its folder.
        dataFolder = folder.resolve("plugins/ChunkManager");
        if (replacements.length > 0) {
            // Starts from the bundled defaults so only the named options differ.
            String config = new String(ChunkManager.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
            // Strings are taken in pairs, search then replacement; an odd count ends in an index
            // error.
            for (int i = 0; i < replacements.length; i += 2) {
                // Failing on a missing search text keeps a changed default config from silently
                // leaving an option as it was.
                assertTrue(config.contains(replacements[i]), replacements[i]);
                config = config.replace(replacements[i], replacements[i + 1]);
            }
            // Written before enabling so the plug-in finds it and keeps it instead of writing its
            // default.
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), config);
        }
        server = new StandInServer(folder.toFile());
        plugin = (ChunkManager) server.enablePlugin(ChunkManager.class.getClassLoader());
        console = server.getConsoleSender();
    }

    static World world(String name) {
        return Bukkit.getWorld(name);
    }

    static List<String> messages(CommandSender sender) {
        return sender instanceof StandInPlayer player ? player.messages() : ((StandInConsole) sender).messages();
    }

    /**
     * Runs a command line and ticks until the sender was sent a message holding the given text.
     * Returns all that the command sent, one message a line.
     */
    String run(CommandSender sender, String line, String until) {
        // Counting first leaves out what earlier commands sent.
        int before = messages(sender).size();
        server.dispatch(sender, line);
        // Gives up after 5000 ticks and shows all that the command did send.
        if (!server.tickUntil(() -> sent(sender, before).contains(until), 5000)) {
            fail("'" + line + "' sent no '" + until + "' but:\n" + sent(sender, before));
        }
        return sent(sender, before);
    }

    static String sent(CommandSender sender, int from) {
        List<String> all = messages(sender);
        return String.join("\n", all.subList(from, all.size()));
    }

    void waitFor(String what, java.util.function.BooleanSupplier done) {
        // At most 4000 ticks.
        assertTrue(server.tickUntil(done, 4000), what);
    }

    boolean logged(String line) {
        return server.logLines().contains(line);
    }

    /**
     * Ages the heat data of the chunks in the given range past the minimum age and cools it to
     * zero, as minutes without visits would.
     */
    void makeCold(World world, int minX, int maxX, int minZ, int maxZ) {
        // Reads the private fields smartUnloader and heatMap by name, so renaming either breaks
        // the tests that use this.
        Map<SmartChunkUnloader.ChunkIdentifier, SmartChunkUnloader.ChunkHeatData> heatMap = field(field(plugin, "smartUnloader"), "heatMap");
        heatMap.forEach((id, data) -> {
            if (id.worldName.equals(world.getName()) && id.x >= minX && id.x <= maxX && id.z >= minZ && id.z <= maxZ) {
                data.updateHeat(0.0);
                ((AtomicLong) field(data, "loadTime")).set(System.currentTimeMillis() - 60_000);
            }
        });
    }

    @Override
    public void close() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            return (T) declaredField(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection errors become assertion failures, so the test reports them as failures.
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            declaredField(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declaredField(Object owner, String name) throws NoSuchFieldException {
        // Walks up the superclasses, so inherited private fields are found; a field in a subclass
        // hides one of the same name above it.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String name, Object... args) {
        try {
            // Only methods declared in the runtime class itself are searched; the first with the
            // right name and parameter count is called, whatever its parameter types.
            for (Method method : owner.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("No method " + name);
    }
}
