/*
 * Checks the plugin's rules group by group against one Harness built once for the whole class and
 * shared by every nested group. Most tests reach private state through Harness.setField,
 * Harness.call and Harness.field. They either reset that state before each test or restore it in a
 * finally block, so later tests see the bundled config values. Reports such as CRITICAL or POOR
 * are fed straight into the plugin's private handler instead of waiting for measured ticks.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.PerformanceMonitor.PerformanceStatus;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.SmartChunkUnloader;
import standin.StandInPlayer;

/**
 * The rules that the jobs rest on, part by part, on one server with the bundled config.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RulesTest {

    /**
     * Static so the whole class, nested groups included, works in the one directory used by the
     * harness built in start.
     */
    @TempDir
    static Path folder;
    private Harness h;
    private ChunkManager plugin;
    private ConfigurationManager config;
    private World world;

    /**
     * The per-class lifecycle lets this method be non-static and fill instance fields that the
     * nested test instances read through their outer instance.
     */
    @BeforeAll
    void start() throws Exception {
        h = new Harness(folder);
        plugin = h.plugin;
        config = plugin.getConfigManager();
        world = Harness.world("world");
    }

    @AfterAll
    void stop() {
        h.close();
    }

    /**
     * Calls the private handlePerformanceChange by reflection, as if the monitor had reported this
     * status.
     */
    private void status(PerformanceStatus status) {
        Harness.call(plugin, "handlePerformanceChange", status);
    }

    @Nested
    class Maintenance {

        /**
         * Nested tests run in no fixed order, so each starts out of maintenance, with no manual
         * override and with radius 3.
         */
        @BeforeEach
        void reset() {
            Harness.setField(plugin, "maintenanceMode", false);
            Harness.setField(plugin, "autoMaintenanceActive", false);
            Harness.setField(plugin, "manualOverride", false);
            config.setDynamicRadius(3);
        }

        /**
         * Radius 3 drops to 2 on entering maintenance. The EXCELLENT report that lifts maintenance
         * brings it back to 3, not 4, so that report does not also raise the radius.
         */
        @Test
        void criticalSwitchesOnAutomaticallyAndExcellentLiftsIt() {
            status(PerformanceStatus.CRITICAL);
            assertTrue(plugin.isMaintenanceMode());
            assertEquals(2, plugin.getCurrentRadius());
            status(PerformanceStatus.EXCELLENT);
            assertFalse(plugin.isMaintenanceMode());
            assertEquals(3, plugin.getCurrentRadius());
        }

        /**
         * Five EXCELLENT reports in a row still leave manually set maintenance on and its radius
         * at 2.
         */
        @Test
        void manualMaintenanceIsNotLiftedAndKeepsItsRadius() {
            plugin.setMaintenanceMode(true);
            for (int i = 0; i < 5; i++) {
                status(PerformanceStatus.EXCELLENT);
            }
            assertTrue(plugin.isMaintenanceMode());
            assertEquals(2, plugin.getCurrentRadius());
        }

        /**
         * Switching maintenance off by hand sets the override. From then on CRITICAL does not
         * switch it on, and EXCELLENT does not raise the radius above 3.
         */
        @Test
        void manualSwitchOffSuspendsAutomaticChanges() {
            plugin.setMaintenanceMode(true);
            plugin.setMaintenanceMode(false);
            assertTrue(plugin.isManualOverride());
            status(PerformanceStatus.CRITICAL);
            status(PerformanceStatus.EXCELLENT);
            assertFalse(plugin.isMaintenanceMode());
            assertEquals(3, plugin.getCurrentRadius());
        }

        /**
         * Traces the threshold rule. Tick time 60 over 50 enters. Memory threshold 0, which any
         * usage exceeds, keeps maintenance on even at tick time 10. Only with tick time 10 and
         * memory threshold 99 both under does it leave. Memory threshold 0 alone enters again.
         */
        @Test
        void eitherThresholdEntersAndOnlyBothUnderLeave() {
            Object monitor = plugin.getPerformanceMonitor();
            Harness.setField(config, "maintenanceModeTickTimeThreshold", 50.0);
            Harness.setField(config, "maintenanceModeMemoryThreshold", 99.0);
            try {
                Harness.setField(monitor, "averageTickTime", 60.0);
                Harness.call(plugin, "adjustSettingsBasedOnPerformance");
                assertTrue(plugin.isMaintenanceMode());

                Harness.setField(monitor, "averageTickTime", 10.0);
                Harness.setField(config, "maintenanceModeMemoryThreshold", 0.0);
                Harness.call(plugin, "adjustSettingsBasedOnPerformance");
                assertTrue(plugin.isMaintenanceMode());

                Harness.setField(config, "maintenanceModeMemoryThreshold", 99.0);
                Harness.call(plugin, "adjustSettingsBasedOnPerformance");
                assertFalse(plugin.isMaintenanceMode());

                Harness.setField(config, "maintenanceModeMemoryThreshold", 0.0);
                Harness.call(plugin, "adjustSettingsBasedOnPerformance");
                assertTrue(plugin.isMaintenanceMode());
            } finally {
                // Puts back 70 and 80 so later tests run with these thresholds.
                Harness.setField(config, "maintenanceModeTickTimeThreshold", 70.0);
                Harness.setField(config, "maintenanceModeMemoryThreshold", 80.0);
            }
        }
    }

    @Nested
    class Radius {

        @BeforeEach
        void reset() {
            Harness.setField(plugin, "maintenanceMode", false);
            Harness.setField(plugin, "manualOverride", false);
        }

        /**
         * Trace with floor and cap: 2 goes to 1 after the first POOR and stays 1 after the second.
         * 5 goes to 6 after the first EXCELLENT and stays 6 after the second. GOOD changes
         * nothing.
         */
        @Test
        void poorStepsDownToOneAndExcellentUpToSix() {
            config.setDynamicRadius(2);
            status(PerformanceStatus.POOR);
            status(PerformanceStatus.POOR);
            assertEquals(1, plugin.getCurrentRadius());
            config.setDynamicRadius(5);
            status(PerformanceStatus.EXCELLENT);
            status(PerformanceStatus.EXCELLENT);
            assertEquals(6, plugin.getCurrentRadius());
            status(PerformanceStatus.GOOD);
            assertEquals(6, plugin.getCurrentRadius());
        }

        @Test
        void radiusStaysWhenDynamicRadiusIsOff() {
            config.setDynamicRadius(3);
            // With the switch off, neither POOR nor EXCELLENT moves the radius off 3. The switch
            // is turned back on in finally because the harness is shared.
            Harness.setField(config, "dynamicRadiusEnabled", false);
            try {
                status(PerformanceStatus.POOR);
                status(PerformanceStatus.EXCELLENT);
                assertEquals(3, plugin.getCurrentRadius());
            } finally {
                Harness.setField(config, "dynamicRadiusEnabled", true);
            }
        }

        /**
         * The player's override of 5 gives way to low memory mode, which yields dynamic radius
         * less one with a floor of 1: 3 gives 2, and 1 gives 1.
         */
        @Test
        void lowMemoryShrinksRadiusOverOverridesAndHalvesLoadBudget() {
            StandInPlayer player = h.server.join("Low", false);
            Object memory = plugin.getMemoryManager();
            try {
                plugin.setPlayerRadius(player, 5);
                config.setDynamicRadius(3);
                Harness.setField(memory, "lowMemoryMode", true);
                assertEquals(2, plugin.getPlayerRadius(player));
                config.setDynamicRadius(1);
                assertEquals(1, plugin.getPlayerRadius(player));

                // Chunks 300 to 309 lie away from those other tests use. One tick in low memory
                // mode takes 2 of the 10 queued chunks, and the next normal tick takes 5, leaving
                // 3.
                ChunkCache cache = plugin.getChunkCache();
                for (int x = 0; x < 10; x++) {
                    cache.addToQueue(world.getChunkAt(300 + x, 300));
                }
                h.server.tick();
                assertEquals(8, cache.getQueueSize());
                Harness.setField(memory, "lowMemoryMode", false);
                h.server.tick();
                assertEquals(3, cache.getQueueSize());
                // Once low memory mode ends, the override of 5 applies again.
                assertEquals(5, plugin.getPlayerRadius(player));
            } finally {
                Harness.setField(memory, "lowMemoryMode", false);
                config.setDynamicRadius(3);
                h.server.quit(player);
            }
        }
    }

    @Nested
    class Language {

        /**
         * Built when each nested instance is created, which happens after start has set up the
         * harness.
         */
        private final LanguageManager languages = Harness.field(plugin, "languageManager");

        @Test
        void missingKeysFallBackToEnglishThenToMissing() {
            // French has its own config-reloaded text but lacks total-entities, so that message
            // comes from English with its placeholder filled. A key found in neither gives the
            // Missing: text.
            try {
                languages.setLanguage("fr");
                assertEquals("§aConfiguration rechargée avec succès!", languages.getMessage("config-reloaded"));
                assertEquals("§bTotal entities: §f7", languages.getMessage("total-entities", Map.of("total_entities", "7")));
                assertEquals("Missing: no-such-key", languages.getMessage("no-such-key"));
            } finally {
                // The language is shared plugin state, so it is set back to English.
                languages.setLanguage("en");
            }
        }

        @Test
        void unknownOrUnloadedLanguageFallsBackToEnglish() {
            // An unloaded code such as sv switches the current code itself to en, not only the
            // messages.
            languages.setLanguage("sv");
            assertEquals("en", languages.getCurrentLanguageCode());
            assertEquals("§cYou don't have permission to use this command!", languages.getMessage("no-permission"));
        }

        @Test
        void placeholdersAreReplacedAfterColoursAndUnknownOnesStay() {
            // The value &aON stays literal because colour codes are translated before placeholders
            // are filled. The extra key other is ignored, and %radius%, which has no value, is
            // left in place.
            String message = languages.getMessage("maintenance-mode-status", Map.of("status", "&aON", "other", "x"));
            assertEquals("§eStatus: §f&aON §7| §eRadius: §f%radius%", message);
        }
    }

    @Nested
    class Blacklist {

        @Test
        void worldsMatchIgnoringCaseAndNullCounts() {
            // Matching ignores case, so World_The_End blacklists world_the_end, and a null world
            // counts as blacklisted.
            Harness.setField(config, "worldBlacklist", List.of("World_The_End"));
            try {
                assertTrue(plugin.isWorldBlacklisted(Harness.world("world_the_end")));
                assertFalse(plugin.isWorldBlacklisted(world));
                assertTrue(plugin.isWorldBlacklisted(null));
            } finally {
                Harness.setField(config, "worldBlacklist", List.of());
            }
        }
    }

    @Nested
    class Analysis {

        /**
         * A separate analyzer, so its cache is not the plugin's, and each test gets a fresh one.
         */
        private final ChunkAnalyzer analyzer = new ChunkAnalyzer(plugin);

        @Test
        void busyChunkIsScoredFromEntitiesTileEntitiesAndBlocks() {
            // Blocks 1600 to 1615 fall in chunk 100, so both blocks and all four entities belong
            // to the chunk analysed below.
            h.server.setBlock(world, 1600, 65, 1600, Material.CHEST);
            h.server.setBlock(world, 1601, 65, 1600, Material.HOPPER);
            h.server.summon(EntityType.ZOMBIE, world, 1602.5, 65, 1602.5, null);
            h.server.summon(EntityType.ZOMBIE, world, 1603.5, 65, 1602.5, null);
            h.server.summon(EntityType.COW, world, 1604.5, 65, 1602.5, null);
            h.server.summon(EntityType.ITEM, world, 1605.5, 65, 1602.5, null);

            ChunkAnalyzer.ChunkAnalysisData data = analyzer.analyzeChunkSync(world.getChunkAt(100, 100));
            // Tile entities 2 * 15, mobs 2 * 8, items 1 * 2, entity types 3 * 5, redstone (the hopper)
            // 50 + 1 * 10, and 384 sampled solid blocks / 10 = 38.
            assertEquals(161, data.complexity);
            assertEquals("HIGH", data.getComplexityLevel());
            assertEquals(2, data.mobCount);
            assertEquals(1, data.passiveEntityCount);
            assertEquals(1, data.itemCount);
            assertTrue(data.hasPlayerStructures && data.hasRedstone && !data.hasFarmland);
            assertEquals(Map.of("STORAGE", 1, "AUTOMATION", 1), data.blockCategories);
            // (2 * 0.5 + 2 * 0.3 + 0.05 + 4 / 256 * 10) * 1.5 for redstone
            assertEquals(2.709375, data.performanceImpact, 1e-9);
            // 161 * 0.4 + 2.709 * 0.6 = 66, plus 20 for player structures
            assertEquals(86, data.priority);
            // 8192 plus factors matching the four entities, the two tile entities and the 384
            // sampled solid blocks: 8192 + 2048 + 2048 + 1536 = 13824.
            assertEquals(8192 + 4 * 512 + 2 * 1024 + 384 * 4, data.estimatedMemoryUsage);
        }

        @Test
        void plainChunkIsLowAndFarmlandAndRedstoneOnTopAreSeen() {
            // An untouched chunk scores only the 38 from sampled blocks, and its priority is 38 *
            // 0.4 = 15.2, truncated to 15.
            ChunkAnalyzer.ChunkAnalysisData plain = analyzer.analyzeChunkSync(world.getChunkAt(110, 100));
            assertEquals(38, plain.complexity);
            assertEquals("LOW", plain.getComplexityLevel());
            assertEquals(15, plain.priority);

            // The farmland layer at y 64 covers chunk 111 and the wire layer at y 65 covers chunk
            // 112.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    h.server.setBlock(world, 1776 + x, 64, 1600 + z, Material.FARMLAND);
                    h.server.setBlock(world, 1792 + x, 65, 1600 + z, Material.REDSTONE_WIRE);
                }
            }
            assertTrue(analyzer.analyzeChunkSync(world.getChunkAt(111, 100)).hasFarmland);
            ChunkAnalyzer.ChunkAnalysisData wired = analyzer.analyzeChunkSync(world.getChunkAt(112, 100));
            assertTrue(wired.hasRedstone);
            // A full layer of 256 wires adds the same 60 as the single hopper did above.
            assertEquals(38 + 60, wired.complexity);
        }

        @Test
        void emptyColumnsOfAWorldWithFloorZeroAreSkippedOnBothPaths() throws Exception {
            Chunk empty = Harness.world("world_the_end").getChunkAt(100, 100);
            assertEquals(0, analyzer.analyzeChunkSync(empty).complexity);
            // Without clearing, the async call could return the result the sync call just cached
            // instead of analysing the chunk again.
            analyzer.clearCache();
            CompletableFuture<ChunkAnalyzer.ChunkAnalysisData> future = analyzer.analyzeChunkAsync(empty);
            h.waitFor("async analysis", future::isDone);
            assertEquals(0, future.get().complexity);
        }
    }

    @Nested
    class Regions {

        @Test
        void negativeChunksFallInTheRegionBelow() {
            RegionOptimizer regions = new RegionOptimizer(plugin);
            // Regions span eight chunks with floor division: -1 and -8 both give -1, -9 gives -2,
            // and 7 gives 0.
            RegionOptimizer.RegionData region = regions.getOrCreateRegion(world, -1, -8);
            assertEquals("world_-1_-1", region.getRegionKey());
            assertSame(region, regions.getOrCreateRegion(world, -8, -1));
            assertEquals("world_-2_0", regions.getOrCreateRegion(world, -9, 7).getRegionKey());
            assertTrue(region.chunks.contains(new RegionOptimizer.ChunkCoordinate(-8, -8)));
            assertFalse(region.chunks.contains(new RegionOptimizer.ChunkCoordinate(0, 0)));
        }

        @Test
        void crossingIntoAnotherRegionMovesThePlayerCount() {
            RegionOptimizer regions = new RegionOptimizer(plugin);
            StandInPlayer player = h.server.join("Crosser", false);
            try {
                // From x 0.5 to -0.5 crosses from chunk 0 into chunk -1, region -1. Then from -0.5
                // to 16.5 reaches chunk 1, which is in region 0.
                regions.onPlayerMove(player, new Location(world, 0.5, 65, 0.5), new Location(world, -0.5, 65, 0.5));
                regions.onPlayerMove(player, new Location(world, -0.5, 65, 0.5), new Location(world, 16.5, 65, 0.5));
                assertEquals(1, regions.getOrCreateRegion(world, 1, 0).playerCount.get());
                assertEquals(0, regions.getOrCreateRegion(world, -1, 0).playerCount.get());
                assertEquals(1, regions.getRegionStatistics(world).get("activeRegions"));
                // Quitting removes the player's count, so no region stays active.
                regions.onPlayerQuit(player);
                assertEquals(0, regions.getRegionStatistics(world).get("activeRegions"));
            } finally {
                h.server.quit(player);
            }
        }

        @Test
        void regionIsPreloadedOnceItBecomesHighActivity() throws InterruptedException {
            RegionOptimizer regions = new RegionOptimizer(plugin);
            StandInPlayer player = h.server.join("Busy", false);
            // Blocks 1288.5 and 1304.5 are chunks 80 and 81, and z 1000.5 is chunk 62. All of
            // these lie in region (10, 7), whose chunks span x 80 to 87 and z 56 to 63.
            Location a = new Location(world, 1288.5, 65, 1000.5);
            Location b = new Location(world, 1304.5, 65, 1000.5);
            try {
                // A single crossing scores 10, still under 100, so after the pause the region is
                // not yet optimized.
                regions.onPlayerMove(player, b, a);
                Thread.sleep(100);
                assertEquals(0, regions.getRegionStatistics(world).get("optimizedRegions"));
                // Eleven more crossings push the score to 120, past the threshold of 100.
                for (int i = 0; i < 11; i++) {
                    regions.onPlayerMove(player, i % 2 == 0 ? a : b, i % 2 == 0 ? b : a);
                }
                // The preload runs asynchronously, so the test polls until chunk (87, 56), the
                // region's far corner, is loaded.
                h.waitFor("far corner of the region loaded", () -> world.isChunkLoaded(87, 56));
                assertEquals(1, regions.getRegionStatistics(world).get("optimizedRegions"));
            } finally {
                h.server.quit(player);
            }
        }
    }

    @Nested
    class TimedChunkCache {

        @Test
        void entriesExpireAfterTheirTime() throws InterruptedException {
            // The third argument acts as a lifetime in milliseconds here: 1 is over after the 5 ms
            // sleep, and 60 000 is not.
            ChunkCache lasting = new ChunkCache(plugin, 10, 60_000);
            ChunkCache brief = new ChunkCache(plugin, 10, 1);
            Chunk chunk = world.getChunkAt(200, 200);
            lasting.addToCache(chunk);
            brief.addToCache(chunk);
            Thread.sleep(5);
            lasting.cleanExpiredCache();
            brief.cleanExpiredCache();
            assertTrue(lasting.isCached(chunk));
            assertFalse(brief.isCached(chunk));
        }

        @Test
        void fullCacheDropsTheEldestAndQueueingTakesAChunkOut() {
            // With room for two, adding c drops a, the eldest. Queueing b then removes it from the
            // cache and marks it to be kept loaded.
            ChunkCache cache = new ChunkCache(plugin, 2, 60_000);
            Chunk a = world.getChunkAt(201, 200);
            Chunk b = world.getChunkAt(202, 200);
            Chunk c = world.getChunkAt(203, 200);
            cache.addToCache(a);
            cache.addToCache(b);
            cache.addToCache(c);
            assertFalse(cache.isCached(a));
            assertTrue(cache.isCached(b) && cache.isCached(c));

            cache.addToQueue(b);
            assertFalse(cache.isCached(b));
            assertTrue(cache.shouldKeepLoaded(b));
            assertEquals(1, cache.getQueueSize());
        }
    }

    @Nested
    class Prefetch {

        private ChunkPrefetcher.PlayerMovementPattern walk(double[][] points) {
            // Points are fed in order at y 64. The UUID only identifies the pattern.
            ChunkPrefetcher.PlayerMovementPattern pattern = new ChunkPrefetcher.PlayerMovementPattern(java.util.UUID.randomUUID());
            for (double[] point : points) {
                pattern.addLocation(new Location(world, point[0], 64, point[1]));
            }
            return pattern;
        }

        @Test
        void straightWalkAtNegativeCoordinatesPredictsTheChunksOnItsPath() {
            double[][] points = new double[5][];
            for (int i = 0; i < 5; i++) {
                // Runs x and z together through 12.3, 9.1, 5.9, 2.7 and -0.5, a straight diagonal
                // in steps of -3.2.
                double at = -0.5 + 3.2 * (4 - i);
                points[i] = new double[]{at, at};
            }
            ChunkPrefetcher.PlayerMovementPattern pattern = walk(points);
            assertEquals(1.0, pattern.getConfidence(), 1e-9);
            List<String> predicted = new ArrayList<>();
            for (ChunkPrefetcher.ChunkKey key : pattern.getPredictedChunks()) {
                predicted.add(key.x + "," + key.z);
            }
            // Points at -16.5, -32.5, ... -80.5: each lies in the chunk below its truncated value.
            assertEquals(List.of("-2,-2", "-3,-3", "-4,-4", "-5,-5", "-6,-6"), predicted);
        }

        @Test
        void turnsLowerConfidenceAndShortWalksPredictNothing() {
            ChunkPrefetcher.PlayerMovementPattern zigzag = walk(new double[][]{{0, 0}, {1, 0}, {1, 1}, {2, 1}, {2, 2}});
            // Every turn is a right angle: 1 - (π/2)^2 / π.
            assertEquals(1 - Math.PI / 4, zigzag.getConfidence(), 1e-6);
            assertTrue(zigzag.getPredictedChunks().isEmpty());

            // Four points give zero confidence and no prediction, while the five-point walks here
            // do give a value.
            ChunkPrefetcher.PlayerMovementPattern shortWalk = walk(new double[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}});
            assertEquals(0.0, shortWalk.getConfidence());
            assertTrue(shortWalk.getPredictedChunks().isEmpty());
        }

        @Test
        void standingStillCountsAsNoTurn() {
            // The repeated point (1, 0) is a zero-length move and adds no turn, so the straight
            // walk keeps confidence 1.
            assertEquals(1.0, walk(new double[][]{{0, 0}, {1, 0}, {1, 0}, {2, 0}, {3, 0}}).getConfidence(), 1e-9);
        }
    }

    @Nested
    class Heat {

        private final SmartChunkUnloader unloader = Harness.field(plugin, "smartUnloader");

        @Test
        void fastWalkHeatsOnlyTheLoadedChunksAroundItsPrediction() {
            // Three points 32 blocks apart along x at z -4000.5, which is in chunk -251.
            SmartChunkUnloader.PlayerMovementData walk = new SmartChunkUnloader.PlayerMovementData();
            for (int i = 0; i < 3; i++) {
                walk.addLocation(new Location(world, 8000.5 + 32 * i, 65, -4000.5));
            }
            // Ten steps of 32 blocks past x 8064.5 is block 8384, chunk 524.
            Chunk center = world.getChunkAt(524, -251);
            // With radius 2, only the centre is returned, and chunk 526 stays unloaded. Chunks
            // that are not loaded are left out of the prediction and are not loaded by it.
            assertEquals(Set.of(center), walk.getPredictedChunks(2));
            assertFalse(world.isChunkLoaded(526, -251));
        }

        @Test
        void coldEntryOfAnUnloadedChunkLeavesItUnloaded() {
            Map<SmartChunkUnloader.ChunkIdentifier, SmartChunkUnloader.ChunkHeatData> heatMap = Harness.field(unloader, "heatMap");
            // The chunk is fetched, unloaded and then given a heat entry. Being marked cold must
            // neither list it nor load it again.
            Chunk gone = world.getChunkAt(-600, 600);
            gone.unload();
            heatMap.put(new SmartChunkUnloader.ChunkIdentifier(gone), new SmartChunkUnloader.ChunkHeatData());
            h.makeCold(world, -600, -600, 600, 600);
            assertFalse(unloader.identifyColdChunks(world, 1000).contains(gone));
            assertFalse(gone.isLoaded());
        }
    }

    @Nested
    class Processor {

        @Test
        void aLongQueueGetsMoreWorkerLoops() throws Exception {
            ChunkProcessor processor = Harness.field(plugin, "chunkProcessor");
            int coreThreads = Harness.field(processor, "coreThreads");
            Chunk chunk = world.getChunkAt(0, 0);
            CountDownLatch release = new CountDownLatch(1);
            try {
                // Fills every core worker with a CRITICAL task that blocks on the latch, so the
                // sixty NORMAL tasks can finish only if the pool grows past its core size.
                for (int i = 0; i < coreThreads; i++) {
                    processor.submitTask(chunk, c -> {
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }, ChunkProcessor.TaskPriority.CRITICAL);
                }
                h.waitFor("core workers busy", () -> processor.getActiveThreads() == coreThreads);
                List<CompletableFuture<Void>> waiting = new ArrayList<>();
                for (int i = 0; i < 60; i++) {
                    waiting.add(processor.submitTask(chunk, c -> {}, ChunkProcessor.TaskPriority.NORMAL));
                }
                // The pool is adjusted every five seconds.
                CompletableFuture.allOf(waiting.toArray(new CompletableFuture[0])).get(8, TimeUnit.SECONDS);
            } finally {
                // Releasing the latch in finally frees the blocked workers even when the wait
                // fails, so they do not hold threads through later tests and the shutdown.
                release.countDown();
            }
        }
    }
}
