/*
 * Tests of behaviour on one shared server with the bundled config, started once in start because
 * of the per-class lifecycle. State built by one test is seen by the next, so most checks compare
 * counters read before and after an action instead of expecting fixed totals. Tests that change
 * the config, the language files, the tick time or maintenance put them back, often in a finally
 * block. The helpers number and metric read values from command replies and from the metrics
 * collector, and loadArea and areaLoaded load or check square ranges of chunks.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.metrics.MetricsCollector;
import standin.StandInPlayer;

/**
 * The jobs that run on one server with the bundled config: world has a zombie and a chest in chunk
 * 0, 0 and an op player there.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobsTest {

    /**
     * Static because the per-class server in start lives for the whole class and uses one folder.
     */
    @TempDir
    static Path folder;
    private Harness h;
    private World world;
    private StandInPlayer admin;

    @BeforeAll
    void start() throws Exception {
        h = new Harness(folder);
        world = Harness.world("world");
        admin = h.server.join("Admin", true);
        // Block 5 and block 6 both shift to chunk 0, so the zombie and the chest share chunk 0, 0
        // with the admin; with the admin, the world holds at least two entities.
        h.server.summon(EntityType.ZOMBIE, world, 5, 65, 5, null);
        h.server.setBlock(world, 6, 65, 6, Material.CHEST);
    }

    @AfterAll
    void stop() {
        h.close();
    }

    /** The whole number after the first occurrence of the label, or 0 when the label is absent. */
    private static long number(String text, String label) {
        // The label is quoted so that characters such as ':' or '(' match literally; for example,
        // number("Hits: 12 | Misses: 3", "Misses: ") is 3, and only the first match is used.
        Matcher m = Pattern.compile(Pattern.quote(label) + "(-?\\d+)").matcher(text);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    private long metric(String name) {
        MetricsCollector metrics = Harness.field(h.plugin, "metricsCollector");
        Object values = metrics.getCurrentMetrics().get(name);
        // Reads the count, not the total; a name never recorded gives 0, so a before-value taken
        // ahead of the first record still works.
        return values == null ? 0 : (long) ((Map<?, ?>) values).get("count");
    }

    private void loadArea(World world, int minX, int maxX, int minZ, int maxZ) {
        // Bounds are inclusive and getChunkAt loads each chunk, so 40..42 by 40..42 loads 9
        // chunks, the count that j5 expects.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                world.getChunkAt(x, z);
            }
        }
    }

    private boolean areaLoaded(World world, int minX, int maxX, int minZ, int maxZ, boolean loaded) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // A single chunk in the other state makes the whole area fail, so the same helper
                // checks both fully loaded and fully unloaded areas.
                if (world.isChunkLoaded(x, z) != loaded) return false;
            }
        }
        return true;
    }

    @Test
    void j3StatusShowsLiveCounts() {
        String out = h.run(h.console, "chunkstatus", "Processor Queue");
        assertTrue(out.contains("Server TPS: "), out);
        assertTrue(out.contains("ms tick)"), out);
        assertTrue(out.contains("Chunks in queue: " + h.plugin.getQueuedChunksCount()), out);
        assertTrue(out.contains("Chunks kept loaded: "), out);
        assertTrue(out.contains("Online players: " + Bukkit.getOnlinePlayers().size()), out);
        assertTrue(out.contains("Total loaded chunks: " + h.plugin.getLoadedChunksCount()), out);
        assertTrue(out.contains("Memory: "), out);
        assertTrue(out.contains("Dynamic radius: " + h.plugin.getCurrentRadius()), out);
        // The first whole number after "Total: " must be positive.
        assertTrue(number(out, "Total: ") > 0, out);

        PerformanceMonitor monitor = h.plugin.getPerformanceMonitor();
        // A tick of 100 ms is shown as 1000 / 100 = 10 TPS; the finally block puts back 50 ms,
        // which gives 20, so later tests do not see a slow server.
        Harness.setField(monitor, "averageTickTime", 100.0);
        try {
            String slow = h.run(h.console, "chunkstatus", "Processor Queue");
            assertTrue(slow.contains("Server TPS: 10/20.0 (100ms tick)"), slow);
        } finally {
            Harness.setField(monitor, "averageTickTime", 50.0);
        }
    }

    @Test
    void j4ReloadRereadsConfigAndLanguageFiles() throws Exception {
        Path config = h.dataFolder.resolve("config.yml");
        Path english = h.dataFolder.resolve("lang/en.yml");
        String originalConfig = Files.readString(config);
        String originalEnglish = Files.readString(english);
        ChunkCache cache = h.plugin.getChunkCache();
        try {
            // The radius goes from 3 to 5 and the reload reply is renamed, so the reply and the
            // radius both show that each file was read again.
            Files.writeString(config, originalConfig.replace("chunk-loading-radius: 3", "chunk-loading-radius: 5"));
            Files.writeString(english, originalEnglish.replace("Configuration reloaded successfully!", "Read again!"));
            h.run(h.console, "chunkreload", "Read again!");
            assertEquals(5, h.plugin.getCurrentRadius());
            // A reload builds a new ChunkCache instead of keeping the old one.
            assertNotSame(cache, h.plugin.getChunkCache());
        } finally {
            // Both files are restored and reloaded, so later tests see the bundled radius and the
            // English messages.
            Files.writeString(config, originalConfig);
            Files.writeString(english, originalEnglish);
            h.run(h.console, "chunkreload", "Configuration reloaded successfully!");
        }
    }

    @Test
    void j5OptimizeUnloadsColdChunksFarFromPlayers() {
        loadArea(world, 40, 42, 40, 42);
        // These chunks are far from the admin at chunk 0, 0, and makeCold ages them and cools them
        // to zero, so optimization may unload them.
        h.makeCold(world, 40, 42, 40, 42);
        String out = h.run(h.console, "optimizechunks", "Current average tick time");
        assertTrue(out.contains("Unloaded chunks: 9"), out);
        assertTrue(out.contains("Current memory usage: "), out);
        // The reply already counts 9, but the chunks themselves are waited on, so their unloading
        // may finish after the reply.
        h.waitFor("cold chunks unloaded", () -> areaLoaded(world, 40, 42, 40, 42, false));
    }

    @Test
    void j6MemoryCleanupReportsOneSecondLater() {
        int before = Harness.messages(h.console).size();
        h.server.dispatch(h.console, "chunkgc");
        // Ten ticks are half a second, before the delayed report is due, so its absence here shows
        // the delay.
        h.server.tick(10);
        assertFalse(Harness.sent(h.console, before).contains("Memory before GC"));
        h.waitFor("report", () -> Harness.sent(h.console, before).contains("Freed memory: "));
        String out = Harness.sent(h.console, before);
        assertTrue(out.contains("Memory before GC: ") && out.contains("Memory after GC: "), out);
    }

    @Test
    void j7SummaryCountsEachWorld() {
        String out = h.run(h.console, "chunksummary", "World Analysis");
        // "World: world" with its newline cannot match the world_nether header, so the slice holds
        // only the overworld's counts.
        String worldPart = out.substring(out.indexOf("World: world\n"), out.indexOf("World: world_nether"));
        assertTrue(worldPart.contains("Loaded chunks: "), worldPart);
        assertTrue(worldPart.contains("Total tile entities: 1"), worldPart);
        // The zombie and the admin give at least two.
        assertTrue(number(worldPart, "Total entities: ") >= 2, worldPart);
        assertTrue(number(worldPart, "Active chunks: ") >= 1, worldPart);
        assertTrue(worldPart.contains("Total players: " + world.getPlayers().size()), worldPart);
    }

    @Test
    void j8MaintenanceSwitchesRadiusAndAutoMode() throws Exception {
        // The admin joined as op, so it may switch maintenance; the radius drops from 3 to 2.
        h.run(admin, "maintenance on", "Maintenance mode enabled! Radius reduced to 2");
        assertTrue(h.plugin.isMaintenanceMode());
        assertEquals(2, h.plugin.getCurrentRadius());
        String status = h.run(admin, "maintenance", "Auto-maintenance: ");
        assertTrue(status.contains("Status: ENABLED | Radius: 2"), status);

        h.run(admin, "maintenance off", "Maintenance mode disabled! Radius restored to 3");
        assertEquals(3, h.plugin.getCurrentRadius());
        // A manual switch-off also suspends automatic maintenance.
        assertTrue(h.run(admin, "maintenance status", "Auto-maintenance: ").contains("Auto-maintenance: DISABLED"));

        // The auto switch is written to config.yml each time it flips, which the file checks
        // confirm.
        h.run(admin, "maintenance auto", "Auto-maintenance enabled");
        assertTrue(Files.readString(h.dataFolder.resolve("config.yml")).contains("auto-maintenance: true"));
        h.run(admin, "maintenance auto", "Auto-maintenance disabled");
        assertTrue(Files.readString(h.dataFolder.resolve("config.yml")).contains("auto-maintenance: false"));

        // An unknown subcommand gets only the usage line.
        h.run(admin, "maintenance sideways", "Usage: /maintenance <on|off|auto|status>");
    }

    @Test
    void j9LanguageSwitchesMessagesAndIsSaved() throws Exception {
        // Without an argument the command lists the languages and the current one.
        String list = h.run(h.console, "chunklang", "Usage: /chunklang <language-code>");
        assertTrue(list.contains("Current language: English"), list);
        assertTrue(list.contains("  - de (Deutsch)") && list.contains("  - sv (Svenska)"), list);
        try {
            // The code is given upper case, yet it is saved as lower case de, and the status reply
            // then comes in German.
            h.run(h.console, "chunklang DE", "Language changed to: Deutsch");
            assertTrue(Files.readString(h.dataFolder.resolve("config.yml")).contains("language: de"));
            assertTrue(h.run(h.console, "chunkstatus", "Processor Queue").contains("Chunks in Warteschlange: "));
            h.run(h.console, "chunklang xx", "Invalid language code: xx");
        } finally {
            // English is restored even on failure, since later tests match English text.
            h.run(h.console, "chunklang en", "Language changed to: English");
        }
    }

    @Test
    void j10AnalysisOfAllWorldsAndOfOneChunk() {
        // The reply analyzes chunk 0, 0 of world, the chunk holding the zombie and the chest.
        String chunk = h.run(h.console, "chunkanalyze world", "Entity Density: ");
        assertTrue(chunk.contains("Chunk Analysis [0, 0]"), chunk);
        assertTrue(chunk.contains("Mobs: 1 |"), chunk);
        assertTrue(chunk.contains("Tile Entities: 1"), chunk);
        assertTrue(chunk.contains("Structures: true | Redstone: false | Farmland: false"), chunk);
        // The chest is counted under STORAGE.
        assertTrue(chunk.contains("STORAGE: 1"), chunk);

        String all = h.run(h.console, "chunkanalyze", "world_the_end Analysis:");
        // Sliced between the world and world_nether headers, as in j7.
        String worldPart = all.substring(all.indexOf("world Analysis:"), all.indexOf("world_nether Analysis:"));
        assertTrue(worldPart.contains("Avg Complexity: ") && worldPart.contains("Structure Chunks: "), worldPart);
        assertTrue(number(worldPart, "Total Chunks: ") > 0, worldPart);
        assertTrue(number(worldPart, "Total Mobs: ") >= 1 && number(worldPart, "Tile Entities: ") >= 1, worldPart);
        assertTrue(worldPart.contains("Memory Usage: "), worldPart);

        // A player in world asking for another world gets that world's chunk, not their own.
        String other = h.run(admin, "chunkanalyze world_nether", "Entity Density: ");
        // The reply describes a nether chunk, not the admin's own chunk, so the zombie and the
        // chest of chunk 0, 0 in world are not counted.
        assertTrue(other.contains("Mobs: 0 |") && other.contains("Tile Entities: 0"), other);

        h.run(h.console, "chunkanalyze nowhere", "World not found: nowhere");
    }

    @Test
    void j11RegionsFollowPlayers() {
        StandInPlayer roamer = h.server.join("Roamer", false);
        // Steps of 16 blocks at z -200.5 put the roamer in chunks 1 to 3 of row -13; the jump to x
        // 140.5, chunk 8, is meant to open a second region.
        for (int i = 1; i <= 3; i++) {
            h.server.move(roamer, 0.5 + 16 * i, 65, -200.5);
        }
        h.server.move(roamer, 140.5, 65, -200.5);
        String out = h.run(h.console, "chunkregions", "High Activity: ");
        String worldPart = out.substring(out.indexOf("world:"));
        assertTrue(number(worldPart, "Total Regions: ") >= 2, out);
        assertTrue(number(worldPart, "Active Regions: ") >= 1, out);
        assertTrue(worldPart.contains("Optimized Regions: ") && worldPart.contains("High Activity: "), out);
        // The roamer leaves so later player counts are not raised by it.
        h.server.quit(roamer);
    }

    @Test
    void j12MetricsShowCacheHitRatePrefetchAndRuns() {
        String before = h.run(h.console, "chunkmetrics", "Avg Confidence: ");
        assertTrue(before.contains("TPS: ") && before.contains("Tick Time: ") && before.contains("Memory: "), before);
        assertTrue(before.contains("Total Prefetched: ") && before.contains("Tracked Players: "), before);
        // Before-values, since earlier tests may already have moved these counters.
        long hits = number(before, "Hits: ");
        long misses = number(before, "Misses: ");
        long runs = number(before, "Total Runs: ");

        World end = Harness.world("world_the_end");
        // Loading the chunk counts as a miss if it was not cached, unloading puts it into the
        // cache as in j16, and loading it again finds it cached, giving exactly one hit.
        Chunk chunk = end.getChunkAt(5, 5);
        chunk.unload();
        chunk.load(true);
        // Each optimizechunks run adds one to Total Runs.
        h.run(h.console, "optimizechunks", "Current average tick time");

        String after = h.run(h.console, "chunkmetrics", "Avg Confidence: ");
        long newHits = number(after, "Hits: ");
        long newMisses = number(after, "Misses: ");
        assertEquals(hits + 1, newHits, after);
        assertTrue(newMisses >= misses + 1, after);
        // The rate is hits / (hits + misses) * 100, and "#.##" keeps up to two decimals and drops
        // trailing zeros: 1 hit and 3 misses print as 25, 1 and 2 as 33.33.
        String rate = new DecimalFormat("#.##").format((double) newHits / (newHits + newMisses) * 100.0);
        assertTrue(after.contains("Hit Rate: " + rate + "%"), after);
        assertTrue(after.contains("Optimization Stats:"), after);
        assertEquals(runs + 1, number(after, "Total Runs: "), after);
    }

    @Test
    void j13TabCompletion() {
        // The maintenance and world suggestions must keep this order, while the language codes are
        // compared as a set.
        assertEquals(List.of("on", "off", "auto", "status"), h.server.tabComplete(h.console, "maintenance "));
        assertEquals(Set.of("en", "es", "fr", "de", "pt", "it", "ru", "ja", "ko", "zh", "ar", "tr", "pl", "nl", "sv"),
                Set.copyOf(h.server.tabComplete(h.console, "chunklang ")));
        assertEquals(List.of("world", "world_nether", "world_the_end"), h.server.tabComplete(h.console, "chunkanalyze "));
    }

    @Test
    void j14PlayerWithoutPermissionIsRefused() {
        // The guest joins without op rights, so each command must be refused with exactly one
        // message.
        StandInPlayer guest = h.server.join("Guest", false);
        for (String line : List.of("chunkstatus", "maintenance on", "chunklang de", "chunkmetrics")) {
            String out = h.run(guest, line, "You don't have permission to use this command!");
            assertEquals("You don't have permission to use this command!", out, line);
        }
        // The refused maintenance on must not have switched the mode.
        assertFalse(h.plugin.isMaintenanceMode());
        h.server.quit(guest);
    }

    @Test
    void j15MovementLoadsAroundPredictsAndPrefetches() {
        StandInPlayer walker = h.server.join("Walker", false);
        // z 160.5 lies in chunk 10, so the walk runs along chunk row 10.
        h.server.teleport(walker, world, 0.5, 65, 160.5);
        long movements = metric("player_movements");
        // Each of the eight moves is one chunk east, ending at x 128.5 in chunk 8, and each
        // records one player_movements value.
        for (int i = 1; i <= 8; i++) {
            h.server.move(walker, 16 * i + 0.5, 65, 160.5);
        }
        int radius = h.plugin.getPlayerRadius(walker);
        // The square around the final chunk 8, 10 must be loaded out to the walker's radius.
        assertTrue(areaLoaded(world, 8 - radius, 8 + radius, 10 - radius, 10 + radius, true));
        assertEquals(movements + 8, metric("player_movements"));
        Map<?, ?> heatMap = Harness.field(Harness.field(h.plugin, "smartUnloader"), "heatMap");
        // Each loaded chunk has a heat entry, so the map holds at least the (2r + 1) squared
        // chunks around the walker: 49 for a radius of 3.
        assertTrue(heatMap.size() >= (2 * radius + 1) * (2 * radius + 1));
        // Each move samples where the player stood before it; a straight walk of 16 blocks a step
        // predicts points up to 400 blocks ahead of the last sample at x 112.5: chunk 32.
        h.waitFor("predicted chunk prefetched", () -> world.isChunkLoaded(32, 10));
        // The walker leaves so later tests do not count it.
        h.server.quit(walker);
    }

    @Test
    void j16LoadAndUnloadKeepHeatRequeueAndCache() {
        MetricsCollector metrics = Harness.field(h.plugin, "metricsCollector");
        Map<?, ?> heatMap = Harness.field(Harness.field(h.plugin, "smartUnloader"), "heatMap");
        // Loading a chunk far from every player creates its heat entry.
        Chunk kept = world.getChunkAt(-30, -30);
        assertTrue(heatMap.containsKey(new SmartChunkUnloader.ChunkIdentifier(kept)));

        // A kept chunk that is unloaded is loaded again by the queue task.
        h.plugin.getChunkCache().addToKeepLoaded(kept);
        kept.unload();
        assertFalse(kept.isLoaded());
        h.waitFor("kept chunk reloaded by the queue task", kept::isLoaded);

        long hits = metric("cache_hits");
        // Unloading puts this chunk into the cache and drops its heat entry; loading it again
        // takes it out of the cache and records a cache_hits value.
        Chunk cached = world.getChunkAt(-34, -30);
        cached.unload();
        assertTrue(h.plugin.getChunkCache().isCached(cached));
        assertFalse(heatMap.containsKey(new SmartChunkUnloader.ChunkIdentifier(cached)));
        cached.load(true);
        assertFalse(h.plugin.getChunkCache().isCached(cached));
        assertEquals(hits + 1, metric("cache_hits"));
        // The key exists once any unload has been recorded.
        assertTrue(metrics.getCurrentMetrics().containsKey("chunks_unloaded"));
    }

    @Test
    void j17TeleportPrefetchesAroundDestination() {
        StandInPlayer traveller = h.server.join("Traveller", false);
        World nether = Harness.world("world_nether");
        // Waiting on "Cache Size: " makes sure the reply has reached the Total Prefetched line
        // before it is read.
        long before = number(h.run(h.console, "chunkmetrics", "Cache Size: "), "Total Prefetched: ");
        h.server.teleport(traveller, nether, 0.5, 65, 0.5);
        // A radius of 3 around chunk 0, 0 is the 7 by 7 square from -3 to 3, so chunk 4, 0 must
        // stay unloaded.
        h.waitFor("radius 3 around the destination", () -> areaLoaded(nether, -3, 3, -3, 3, true));
        assertFalse(nether.isChunkLoaded(4, 0));
        long prefetched = number(h.run(h.console, "chunkmetrics", "Cache Size: "), "Total Prefetched: ") - before;
        // At most the 49 chunks of that square may count as newly prefetched.
        assertTrue(prefetched > 0 && prefetched <= 49, "prefetched " + prefetched);
        h.server.quit(traveller);
    }

    @Test
    void j18QuitDropsPlayerState() {
        StandInPlayer leaver = h.server.join("Leaver", false);
        String regions = h.run(h.console, "chunkregions", "High Activity: ");
        long active = number(regions.substring(regions.indexOf("world:")), "Active Regions: ");
        // A personal radius of 7, and moves at about x -1000, far from the other players, give the
        // leaver state of its own to be dropped.
        h.plugin.setPlayerRadius(leaver, 7);
        for (int i = 1; i <= 3; i++) {
            h.server.move(leaver, -1000.5 - 16 * i, 65, 0.5);
        }
        long tracked = number(h.run(h.console, "chunkmetrics", "Avg Confidence: "), "Tracked Players: ");
        assertEquals(7, h.plugin.getPlayerRadius(leaver));

        h.server.quit(leaver);
        // After leaving, the player's radius falls back to the global radius.
        assertEquals(h.plugin.getCurrentRadius(), h.plugin.getPlayerRadius(leaver));
        regions = h.run(h.console, "chunkregions", "High Activity: ");
        // The active region count returns to its value from before the leaver joined.
        assertEquals(active, number(regions.substring(regions.indexOf("world:")), "Active Regions: "));
        assertEquals(tracked - 1, number(h.run(h.console, "chunkmetrics", "Avg Confidence: "), "Tracked Players: "));
        Map<?, ?> movement = Harness.field(Harness.field(h.plugin, "smartUnloader"), "playerMovement");
        assertFalse(movement.containsKey(leaver.getUniqueId()));
    }

    @Test
    void j20SmartUnloadingRunsOnItsOwn() {
        loadArea(world, -42, -40, 40, 42);
        h.makeCold(world, -42, -40, 40, 42);
        // No command is sent here: the periodic task must unload the cold chunks within the 4000
        // ticks of waitFor.
        h.waitFor("periodic unload of cold chunks", () -> areaLoaded(world, -42, -40, 40, 42, false));
    }

    @Test
    void j22ApiAnswersFromLiveState() throws Exception {
        // The plug-in object is itself the API.
        ChunkManagerAPI api = (ChunkManagerAPI) h.plugin;
        CompletableFuture<PerformanceMonitor.WorldStatistics> future = api.getWorldStatistics(world);
        // The statistics future completes as the server ticks, so the test ticks until it is done.
        h.waitFor("statistics", future::isDone);
        PerformanceMonitor.WorldStatistics stats = future.get();
        assertTrue(stats.totalEntities >= 2 && stats.activeChunks >= 1);
        // The chest is the only tile entity in world.
        assertEquals(1, stats.totalTileEntities);
        assertEquals(world.getPlayers().size(), stats.totalPlayers);

        // The API count must equal the loaded chunks summed over all worlds.
        int loaded = Bukkit.getWorlds().stream().mapToInt(w -> w.getLoadedChunks().length).sum();
        assertEquals(loaded, api.getLoadedChunksCount());
        assertEquals(String.valueOf(loaded), api.getPerformanceInfo().get("total_chunks"));
        assertEquals(String.valueOf(Bukkit.getOnlinePlayers().size()), api.getPerformanceInfo().get("online_players"));
        assertEquals(h.plugin.getChunkCache().getQueueSize(), api.getQueuedChunksCount());
        double memory = api.getMemoryUsagePercentage();
        assertTrue(memory > 0 && memory < 100, String.valueOf(memory));

        api.setPlayerRadius(admin, 4);
        assertEquals(4, api.getPlayerRadius(admin));
        // A null world is reported as blacklisted.
        assertTrue(api.isWorldBlacklisted(null));
        assertFalse(api.isWorldBlacklisted(world));

        long runs = metric("optimization_runs");
        // The forced optimization records exactly one optimization_runs value before it returns.
        api.forceChunkOptimization();
        assertEquals(runs + 1, metric("optimization_runs"));
        api.forceGarbageCollection();
        assertTrue(h.logged("Forced garbage collection executed"));

        // Maintenance drops the radius to 2; after the reload the radius reads 3 from the config,
        // though maintenance was on.
        api.setMaintenanceMode(true);
        assertTrue(api.isMaintenanceMode());
        assertEquals(2, api.getCurrentRadius());
        api.reloadConfiguration();
        assertEquals(3, api.getCurrentRadius());
        // Maintenance is switched off again so later tests start with it off.
        api.setMaintenanceMode(false);
        assertFalse(api.isMaintenanceMode());
    }
}
