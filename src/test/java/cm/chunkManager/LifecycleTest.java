/*
 * Starts the plugin through Harness in a temporary folder and checks both ends of its life.
 * Enabling must log success, copy the bundled config.yml verbatim, write language and bStats
 * files, bind every listed command and start a tick task. Closing must stop the ChunkProcessor-
 * threads and the tick updates and leave the plugin disabled.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    /**
     * The ten commands the first test expects to be bound; getCommand must give a non-null result
     * for each.
     */
    private static final List<String> COMMANDS = List.of("chunkstatus", "chunkreload", "optimizechunks", "chunkgc",
            "chunksummary", "maintenance", "chunklang", "chunkanalyze", "chunkregions", "chunkmetrics");

    /**
     * Counts live threads in the whole JVM whose names start with ChunkProcessor-, so the second
     * test compares against a count taken before its harness exists rather than against zero.
     */
    private static long chunkProcessorThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().startsWith("ChunkProcessor-"))
                .count();
    }

    @Test
    void j1EnableWritesFilesBindsCommandsAndStartsTasks(@TempDir Path folder) throws Exception {
        try (Harness h = new Harness(folder)) {
            assertTrue(h.logged("✓ ChunkManager v1.1.6 enabled successfully"));
            assertTrue(h.logged("✓ Loaded 15 languages"));
            assertTrue(h.logged("✓ Advanced features: ENABLED"));
            assertEquals(new String(ChunkManager.class.getResourceAsStream("/config.yml").readAllBytes()),
                    Files.readString(h.dataFolder.resolve("config.yml")));
            for (String code : List.of("en", "es", "fr", "de", "pt", "it", "ru", "ja", "ko", "zh")) {
                assertTrue(Files.exists(h.dataFolder.resolve("lang/" + code + ".yml")), code);
            }
            assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));

            for (String command : COMMANDS) {
                assertTrue(h.plugin.getCommand(command) != null, command);
            }
            h.run(h.console, "chunkstatus", "Processor Queue");

            // The tick updater runs every tick, so fast ticks pull the average below its 50 ms seed.
            h.server.tick(100);
            assertTrue(h.plugin.getAverageTickTime() < 50.0);
        }
    }

    @Test
    void j2DisableCancelsTasksAndShutsDownPools(@TempDir Path folder) throws Exception {
        long threadsBefore = chunkProcessorThreads();
        Harness h = new Harness(folder);
        assertTrue(chunkProcessorThreads() > threadsBefore);
        h.close();

        assertTrue(h.logged("✓ ChunkManager disabled successfully"));
        // Pool shutdown is not immediate, so the server ticks until the count is back at the
        // baseline, giving up at the 2000 bound.
        assertTrue(h.server.tickUntil(() -> chunkProcessorThreads() == threadsBefore, 2000));
        // With the tick task cancelled, fifty more ticks must leave the average exactly as it was,
        // so plain equality is used.
        double tickTime = h.plugin.getAverageTickTime();
        h.server.tick(50);
        assertEquals(tickTime, h.plugin.getAverageTickTime());
        assertFalse(h.plugin.isEnabled());
    }
}
