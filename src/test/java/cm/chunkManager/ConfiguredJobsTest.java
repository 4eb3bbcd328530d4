/*
 * Tests of behaviour that needs its own config.yml or a restart, so each test builds one or more
 * Harness servers over a fresh folder. Text replacements edit the bundled config before the
 * plug-in is enabled. Console commands are dispatched and the server is ticked until the expected
 * reply appears. Checks then look at replies, log lines, plug-in state and files in the data
 * folder.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/**
 * Jobs that need their own config.yml or a restart, each on a server of its own.
 */
class ConfiguredJobsTest {

    /**
     * A non-static TempDir gives each test a new empty folder, so no config or metrics file leaks
     * from one test to another.
     */
    @TempDir
    Path folder;

    @Test
    void j8AutoMaintenanceSwitchSurvivesRestart() throws Exception {
        // With no replacements the plug-in writes its own config.yml, and the auto switch is saved
        // there; closing the harness stops the server.
        try (Harness h = new Harness(folder)) {
            assertTrue(h.run(h.console, "maintenance status", "Auto-maintenance: ").contains("Auto-maintenance: ENABLED"));
            h.run(h.console, "maintenance auto", "Auto-maintenance disabled");
        }
        // A second server over the same folder keeps the saved config.yml, so DISABLED here shows
        // that the switch outlived the restart.
        try (Harness h = new Harness(folder)) {
            assertTrue(h.run(h.console, "maintenance status", "Auto-maintenance: ").contains("Auto-maintenance: DISABLED"));
        }
    }

    @Test
    void j19AutomaticMaintenanceFollowsThresholdsUnlessSwitchedOff() throws Exception {
        // A memory threshold of 0.0 is exceeded by any memory use, so automatic maintenance turns
        // on without any load being simulated.
        try (Harness h = new Harness(folder, "memory-threshold: 80.0", "memory-threshold: 0.0")) {
            Path config = h.dataFolder.resolve("config.yml");
            h.waitFor("maintenance on past the memory threshold", h.plugin::isMaintenanceMode);
            assertEquals(2, h.plugin.getCurrentRadius());
            assertTrue(h.logged("Maintenance mode enabled! Radius reduced to 2"));

            // Putting the threshold back to 80.0 and reloading lets the automatic check switch
            // maintenance off again.
            Files.writeString(config, Files.readString(config).replace("memory-threshold: 0.0", "memory-threshold: 80.0"));
            h.run(h.console, "chunkreload", "Configuration reloaded successfully!");
            h.waitFor("maintenance off with both under", () -> !h.plugin.isMaintenanceMode());
            // Fast ticks are an excellent status, which steps the radius up by one a run.
            h.waitFor("radius stepped up", () -> h.plugin.getCurrentRadius() == 4);

            // Auto-maintenance is switched off before the threshold drops to 0.0 again, so the
            // check that follows shows the switch, not the threshold, keeping maintenance off.
            h.run(h.console, "maintenance auto", "Auto-maintenance disabled");
            Files.writeString(config, Files.readString(config).replace("memory-threshold: 80.0", "memory-threshold: 0.0"));
            h.run(h.console, "chunkreload", "Configuration reloaded successfully!");
            // 450 ticks, 22.5 seconds at 20 ticks a second, give the periodic tasks time to act;
            // the radius is expected at 3, not the maintenance radius of 2.
            h.server.tick(450);
            assertFalse(h.plugin.isMaintenanceMode());
            assertEquals(3, h.plugin.getCurrentRadius());
        }
    }

    @Test
    void j21MetricsAreRecordedAndExported() throws Exception {
        // Export is turned on with a one-second interval, so metrics.yml appears and is rewritten
        // within the waits below.
        try (Harness h = new Harness(folder, "export-metrics: false", "export-metrics: true",
                "metrics-interval: 300", "metrics-interval: 1")) {
            // The second argument false joins the player without the rights the op admin has
            // elsewhere; the move records movement and chunk-load metrics.
            StandInPlayer walker = h.server.join("Walker", false);
            h.server.move(walker, 40.5, 65, 40.5);
            String shown = h.run(h.console, "chunkmetrics", "Avg Confidence: ");
            // No cache hits have happened on this new server, so the hit rate must read 0%.
            assertTrue(shown.contains("Hits: 0 | Misses: ") && shown.contains("Hit Rate: 0%"), shown);
            Path file = h.dataFolder.resolve("metrics.yml");
            // The file is waited on until it holds the online_players series, since an export that
            // ran before the series was recorded would lack it.
            h.waitFor("export with the series", () -> Files.exists(file) && read(file).contains("online_players"));
            String metrics = read(file);
            for (String name : new String[]{"player_movements", "chunks_loaded", "tick_time", "memory_usage",
                    "cache_misses", "tps", "memory_mb", "loaded_chunks"}) {
                assertTrue(metrics.contains(name), name + " in\n" + metrics);
            }
            // A later export writes a new timestamp, so the content differing from the first read
            // shows that the file is rewritten on each interval.
            h.waitFor("rewritten each interval", () -> !read(file).equals(metrics));
        }
    }

    /**
     * Returns an empty string when the file is missing or cannot be read at that moment, so a
     * waitFor condition retries instead of throwing.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void j23BlacklistedWorldIsLeftOut() throws Exception {
        // The blacklist entry is upper case, and the world name is lower case; the
        // isWorldBlacklisted check below shows that the two still match.
        try (Harness h = new Harness(folder, "world-blacklist: []", "world-blacklist: [WORLD_NETHER]")) {
            World nether = Harness.world("world_nether");
            StandInPlayer visitor = h.server.join("Visitor", true);
            h.server.teleport(visitor, nether, 0.5, 65, 0.5);
            // One chunk of movement in a world not blacklisted would load chunks out to the
            // radius, here x 4 and x -3; staying unloaded shows the world is left out.
            h.server.move(visitor, 16.5, 65, 0.5);
            h.server.tick(40);
            assertFalse(nether.isChunkLoaded(4, 0));
            assertFalse(nether.isChunkLoaded(-3, 0));

            assertTrue(h.run(h.console, "chunksummary", "World Analysis").contains("World 'world_nether' is blacklisted"));
            assertFalse(h.run(h.console, "chunkregions", "High Activity: ").contains("world_nether:"));
            assertFalse(h.run(h.console, "chunkanalyze", "world_the_end Analysis:").contains("world_nether Analysis:"));
            assertTrue(h.plugin.isWorldBlacklisted(nether));
        }
    }

    @Test
    void j24AdvancedFeaturesOffKeepsCoreJobs() throws Exception {
        // The replaced text includes the newline and indent, so only the enabled key under
        // advanced-features changes.
        try (Harness h = new Harness(folder, "advanced-features:\n  enabled: true", "advanced-features:\n  enabled: false")) {
            assertTrue(h.logged("✓ Advanced features: DISABLED"));
            for (String command : new String[]{"chunkanalyze", "chunkregions", "chunkmetrics"}) {
                // Each advanced command is accepted by dispatch, yet sends nothing within 40
                // ticks.
                int before = Harness.messages(h.console).size();
                assertTrue(h.server.dispatch(h.console, command));
                h.server.tick(40);
                assertEquals("", Harness.sent(h.console, before), command);
            }
            StandInPlayer walker = h.server.join("Walker", false);
            h.server.move(walker, 40.5, 65, 40.5);
            // Block 40.5 lies in chunk 2, so the chunk one player radius east of it being loaded
            // shows that core loading still runs.
            assertTrue(Harness.world("world").isChunkLoaded(2 + h.plugin.getPlayerRadius(walker), 2));
            String status = h.run(h.console, "chunkstatus", "Processor Queue");
            assertFalse(status.contains("Advanced Features"), status);
        }
    }
}
