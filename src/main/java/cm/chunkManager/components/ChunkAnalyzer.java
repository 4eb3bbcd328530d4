/*
 * Scores loaded chunks by counting their entities, their tile entities and a random sample of
 * surface blocks, then turns the counts into complexity, performance impact, estimated memory and
 * priority figures held in an immutable ChunkAnalysisData. analyzeChunkSync and analyzeChunkAsync
 * both check a shared concurrent cache keyed by world name and chunk coordinates, and return any
 * entry younger than five minutes. On a miss, captureChunkData reads the chunk on the server main
 * thread and analyzeSnapshot scores that capture and writes the result to the cache. analyzeWorld
 * and getWorldStatistics run the synchronous path over every loaded chunk and total the results,
 * and cleanExpiredCache and clearCache prune the cache.
 */
package cm.chunkManager.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkAnalyzer {

    private final JavaPlugin plugin;
    /**
     * Written by analyzeSnapshot, which can run on an async task, and read by both analysis entry
     * points, hence the concurrent map. Expired entries stay here until cleanExpiredCache runs or
     * a fresh analysis of the same chunk overwrites them.
     */
    private final Map<ChunkIdentifier, ChunkAnalysisData> analysisCache;
    /**
     * Picks the sampled block columns, so two analyses of an unchanged chunk can give slightly
     * different block-based figures.
     */
    private final Random random = new Random();

    // ==================== ХРАНЕНИЕ ДАННЫХ ====================

    public static class ChunkIdentifier {
        /**
         * Cache key built from a chunk's world name and coordinates, so a new identifier made for
         * the same chunk finds the entry stored earlier.
         */
        public final String worldName;
        public final int x;
        public final int z;

        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier)) return false;
            ChunkIdentifier that = (ChunkIdentifier) o;
            // Compares the same three fields that hashCode hashes, which keeps equal keys in the
            // same hash bucket.
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldName, x, z);
        }
    }

    /**
     * The maps are stored as passed, and every field is set once at construction.
     */
    public static class ChunkAnalysisData {
        public final Map<EntityType, Integer> entityCounts;
        public final Map<String, Integer> blockCategories;
        public final int complexity;
        public final int priority;
        public final long timestamp;
        public final boolean hasPlayerStructures;
        public final boolean hasRedstone;
        public final boolean hasFarmland;
        public final int tileEntityCount;
        public final double entityDensity;
        public final int mobCount;
        public final int passiveEntityCount;
        public final int itemCount;
        public final double performanceImpact;
        public final int estimatedMemoryUsage;

        public ChunkAnalysisData(Map<EntityType, Integer> entityCounts,
                                 Map<String, Integer> blockCategories,
                                 int complexity, int priority,
                                 boolean hasPlayerStructures,
                                 boolean hasRedstone,
                                 boolean hasFarmland,
                                 int tileEntityCount,
                                 double entityDensity,
                                 int mobCount,
                                 int passiveEntityCount,
                                 int itemCount,
                                 double performanceImpact,
                                 int estimatedMemoryUsage) {
            this.entityCounts = entityCounts;
            this.blockCategories = blockCategories;
            this.complexity = complexity;
            this.priority = priority;
            this.hasPlayerStructures = hasPlayerStructures;
            this.hasRedstone = hasRedstone;
            this.hasFarmland = hasFarmland;
            this.tileEntityCount = tileEntityCount;
            this.entityDensity = entityDensity;
            this.mobCount = mobCount;
            this.passiveEntityCount = passiveEntityCount;
            this.itemCount = itemCount;
            this.performanceImpact = performanceImpact;
            this.estimatedMemoryUsage = estimatedMemoryUsage;
            // The timestamp is taken when the result is built, after the data was captured, so the
            // cache age counts from the end of the analysis.
            this.timestamp = System.currentTimeMillis();
        }

        public boolean isExpired() {
            // Example: an entry built at t=0 ms is still served at t=300000 and is expired from
            // t=300001.
            return System.currentTimeMillis() - timestamp > 300000; // 5 минут
        }

        /**
         * Example: complexity 49 gives LOW, 50 gives MEDIUM, 150 gives HIGH and 300 gives EXTREME.
         * The 300 cutoff matches the extremeComplexityChunks count in getWorldStatistics.
         */
        public String getComplexityLevel() {
            if (complexity < 50) return "LOW";
            if (complexity < 150) return "MEDIUM";
            if (complexity < 300) return "HIGH";
            return "EXTREME";
        }
    }

    // ==================== КОНСТРУКТОР ====================

    public ChunkAnalyzer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.analysisCache = new ConcurrentHashMap<>();
    }

    // ==================== ОСНОВНЫЕ МЕТОДЫ АНАЛИЗА ====================

    /**
     * Умный анализ чанка (выбирает оптимальный метод)
     */
    public ChunkAnalysisData analyzeChunkSync(Chunk chunk) {
        // A cache hit returns the stored object itself, with no capture and no new sampling.
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkAnalysisData cached = analysisCache.get(id);

        if (cached != null && !cached.isExpired()) {
            return cached;
        }

        // Если находимся в основном потоке - анализируем синхронно
        if (Bukkit.isPrimaryThread()) {
            // On the main thread the chunk is read and scored inline, and the result is cached.
            return performSmartAnalysis(chunk);
        } else {
            // Иначе создаем синхронную задачу
            CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();
            // Off the main thread the work is handed to a main-thread task, and the calling thread
            // blocks on the future below.
            Bukkit.getScheduler().runTask(plugin, () -> {
                try {
                    future.complete(performSmartAnalysis(chunk));
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                }
            });

            try {
                // A timeout yields an all-zero result, which is not cached. The scheduled task can
                // still finish later and cache its real result for the next call.
                return future.get(2, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                plugin.getLogger().warning("Chunk analysis timed out after 2 seconds");
                return createEmptyAnalysis();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that future.get cleared, so callers up the stack can
                // still see the interruption.
                Thread.currentThread().interrupt();
                return createEmptyAnalysis();
            } catch (Exception e) {
                // Reached mainly through ExecutionException, when performSmartAnalysis threw
                // inside the main-thread task.
                plugin.getLogger().warning("Failed to analyze chunk: " + e.getMessage());
                return createEmptyAnalysis();
            }
        }
    }

    /**
     * Полностью асинхронный анализ чанка
     */
    public CompletableFuture<ChunkAnalysisData> analyzeChunkAsync(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkAnalysisData cached = analysisCache.get(id);

        if (cached != null && !cached.isExpired()) {
            // A hit returns an already completed future without scheduling any task.
            return CompletableFuture.completedFuture(cached);
        }

        // Completes from the async step, or exceptionally when capture or analysis throws.
        CompletableFuture<ChunkAnalysisData> future = new CompletableFuture<>();

        // Шаг 1: Захватываем данные в основном потоке
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Capture runs in this main-thread task. If it throws, the future completes
            // exceptionally and no async step is scheduled.
            ChunkDataSnapshot dataSnapshot;
            try {
                dataSnapshot = captureChunkData(chunk);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                return;
            }

            // Шаг 2: Анализируем в асинхронном потоке
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The async step only scores the captured entities, tile-entity types and
                    // block snapshot, and caches the result.
                    ChunkAnalysisData analysis = analyzeSnapshot(dataSnapshot, new ChunkIdentifier(chunk));
                    future.complete(analysis);
                } catch (RuntimeException e) {
                    future.completeExceptionally(e);
                }
            });
        });

        // Returned before either task has run. Step one needs the main thread, so a main-thread
        // caller that blocks on this future before step one has run never sees it complete.
        return future;
    }

    /**
     * Захватывает данные чанка для асинхронного анализа
     */
    private ChunkDataSnapshot captureChunkData(Chunk chunk) {
        // An unloaded chunk still yields a block snapshot, but with no entities and no tile
        // entities. The snapshot's first flag keeps the height map that analyzeSnapshot needs for
        // getHighestBlockYAt.
        if (!chunk.isLoaded()) {
            return new ChunkDataSnapshot(new Entity[0], 0, new ArrayList<>(), chunk.getChunkSnapshot(true, false, false),
                    chunk.getWorld().getMinHeight());
        }

        // The world's minimum height is stored with the capture so that block sampling never reads
        // below the world floor.
        Entity[] entities = chunk.getEntities();
        ChunkSnapshot snapshot = chunk.getChunkSnapshot(true, false, false);

        // Получаем tile entity данные безопасно
        List<Material> tileEntityTypes = new ArrayList<>();
        int tileEntityCount = 0;

        // If tile entities can't be read, the count stays 0 and the type list stays empty. The
        // failure is logged at fine level, and entity and block analysis still go ahead.
        try {
            BlockState[] tiles = chunk.getTileEntities();
            tileEntityCount = tiles.length;
            for (BlockState tile : tiles) {
                tileEntityTypes.add(tile.getType());
            }
        } catch (Exception e) {
            plugin.getLogger().fine("Could not get tile entities for chunk: " + e.getMessage());
        }

        return new ChunkDataSnapshot(entities, tileEntityCount, tileEntityTypes, snapshot, chunk.getWorld().getMinHeight());
    }

    // ==================== ПРИВАТНЫЕ МЕТОДЫ РЕАЛИЗАЦИИ ====================

    /**
     * Умный анализ с использованием реальных данных
     */
    private ChunkAnalysisData performSmartAnalysis(Chunk chunk) {
        // An unloaded chunk returns the empty analysis, which is not cached because only
        // analyzeSnapshot writes to the cache.
        ChunkIdentifier id = new ChunkIdentifier(chunk);

        if (!chunk.isLoaded()) {
            return createEmptyAnalysis();
        }

        // Используем ту же логику что и асинхронно
        ChunkDataSnapshot dataSnapshot = captureChunkData(chunk);
        return analyzeSnapshot(dataSnapshot, id);
    }

    /**
     * Анализ снимка данных
     */
    private ChunkAnalysisData analyzeSnapshot(ChunkDataSnapshot dataSnapshot, ChunkIdentifier id) {
        // entityCounts records one entry per distinct entity type. Its size feeds the diversity
        // term in calculateSmartComplexity.
        Map<EntityType, Integer> entityCounts = new HashMap<>();
        Map<String, Integer> blockCategories = new HashMap<>();

        // Анализ сущностей
        int mobCount = 0, passiveEntityCount = 0, itemCount = 0;

        for (Entity entity : dataSnapshot.entities) {
            EntityType type = entity.getType();
            entityCounts.merge(type, 1, Integer::sum);

            // Monsters count as mobs and other living entities as passive. Non-living entities
            // such as dropped items count as neither, and items are tallied separately below.
            if (entity instanceof Monster) {
                mobCount++;
            } else if (entity instanceof LivingEntity) {
                passiveEntityCount++;
            }

            if (type == EntityType.ITEM) {
                itemCount++;
            }
        }

        // Анализ tile entities
        boolean hasPlayerStructures = false;
        boolean hasRedstone = false;
        boolean hasFarmland = false;
        Set<Material> redstoneTypes = new HashSet<>();

        // Block categories come only from tile-entity materials. redstoneTypes keeps distinct
        // materials, so ten repeaters count once toward the diversity bonus.
        for (Material type : dataSnapshot.tileEntityTypes) {
            String category = categorizeBlock(type);
            blockCategories.merge(category, 1, Integer::sum);

            if (isPlayerStructureBlock(type)) hasPlayerStructures = true;
            if (isRedstoneComponent(type)) {
                hasRedstone = true;
                redstoneTypes.add(type);
            }
        }

        // Анализ блоков в чанке через снимок
        ChunkSnapshot snapshot = dataSnapshot.snapshot;
        // Each of the 128 random columns gives up to 3 samples, so there are at most 384 samples.
        // Columns are drawn independently, so the same column can be sampled more than once.
        int sampleSize = 128;
        int sampledBlocks = 0;
        Map<Material, Integer> sampledMaterials = new HashMap<>();

        // Анализируем различные высоты
        for (int i = 0; i < sampleSize; i++) {
            int x = random.nextInt(16);
            int z = random.nextInt(16);

            // Анализируем верхние блоки
            int y = snapshot.getHighestBlockYAt(x, z);
            // Columns whose highest block is at or below the world's minimum height are skipped,
            // and no sample goes below it.
            if (y > dataSnapshot.minHeight) { // Проверяем что блок существует
                for (int j = 0; j < 3; j++) { // Анализируем несколько уровней вниз
                    // Example: with a top block at y=70 the samples are at 70, 60 and 50. With
                    // minHeight -64 and a top block at -50, the samples are at -50 and -60, then
                    // -70 is below the floor and the loop stops.
                    int sampleY = y - j * 10;
                    if (sampleY < dataSnapshot.minHeight) break;

                    Material mat = snapshot.getBlockType(x, sampleY, z);
                    // Only Material.AIR is skipped. Every other material counts toward
                    // sampledBlocks.
                    if (mat != Material.AIR) {
                        sampledMaterials.merge(mat, 1, Integer::sum);
                        sampledBlocks++;

                        // Farmland is detected only through these samples, while redstone can come
                        // from either tile entities or samples.
                        if (mat == Material.FARMLAND) hasFarmland = true;
                        if (isRedstoneComponent(mat)) {
                            hasRedstone = true;
                            redstoneTypes.add(mat);
                        }
                    }
                }
            }
        }

        // Расчет метрик
        double entityDensity = dataSnapshot.entities.length / (16.0 * 16.0);
        // Complexity and impact are computed first because calculateSmartPriority needs both.
        int complexity = calculateSmartComplexity(entityCounts, dataSnapshot.tileEntityCount,
                mobCount, itemCount, hasRedstone,
                redstoneTypes.size(), sampledBlocks);
        double performanceImpact = calculatePerformanceImpact(dataSnapshot.tileEntityCount, mobCount,
                itemCount, entityDensity, hasRedstone);
        int estimatedMemoryUsage = estimateMemoryUsage(dataSnapshot.entities.length, dataSnapshot.tileEntityCount, sampledBlocks);
        int priority = calculateSmartPriority(complexity, performanceImpact, hasPlayerStructures, entityDensity);

        ChunkAnalysisData data = new ChunkAnalysisData(
                entityCounts, blockCategories, complexity, priority,
                hasPlayerStructures, hasRedstone, hasFarmland,
                dataSnapshot.tileEntityCount, entityDensity, mobCount, passiveEntityCount,
                itemCount, performanceImpact, estimatedMemoryUsage
        );

        // Replaces any earlier entry for the same chunk, including an expired one.
        analysisCache.put(id, data);
        return data;
    }

    // ==================== ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ ====================

    private String categorizeBlock(Material material) {
        // The tests run in order and the first substring match on the enum name wins. For example,
        // BLAST_FURNACE becomes PROCESSING, and a name that matches no group becomes OTHER.
        String name = material.name();

        if (name.contains("CHEST") || name.contains("BARREL") || name.contains("SHULKER"))
            return "STORAGE";

        if (name.contains("FURNACE") || name.contains("SMOKER") || name.contains("BLAST"))
            return "PROCESSING";

        if (name.contains("REDSTONE") || name.contains("PISTON") || name.contains("OBSERVER"))
            return "REDSTONE";

        if (name.contains("SPAWNER"))
            return "SPAWNER";

        if (name.contains("COMMAND") || name.contains("STRUCTURE"))
            return "TECHNICAL";

        if (name.contains("SIGN") || name.contains("BANNER") || name.contains("FRAME"))
            return "DECORATIVE";

        if (name.contains("HOPPER") || name.contains("DROPPER") || name.contains("DISPENSER"))
            return "AUTOMATION";

        return "OTHER";
    }

    private int calculateSmartComplexity(Map<EntityType, Integer> entities, int tileEntities,
                                         int mobs, int items, boolean hasRedstone,
                                         int redstoneTypes, int sampledBlocks) {
        // Worked example: 4 tile entities, 2 mobs, 10 items, 3 entity types, redstone with 2
        // distinct types and 200 sampled blocks give 60+16+20+15+70+20 = 201.
        int complexity = 0;

        // Тайл-энтити имеют большое значение
        complexity += tileEntities * 15;

        // Мобы
        complexity += mobs * 8;

        // Предметы
        complexity += items * 2;

        // Разнообразие сущностей
        complexity += entities.size() * 5;

        // Редстоун
        if (hasRedstone) {
            complexity += 50 + (redstoneTypes * 10); // Бонус за разнообразие
        }

        // Дополнительный штраф при превышении порогов
        if (tileEntities > 50) complexity += (tileEntities - 50) * 5;
        // Above the thresholds the marginal cost rises. Each tile entity beyond 50 adds 20 in
        // total, and each mob beyond 30 adds 18.
        if (mobs > 30) complexity += (mobs - 30) * 10;
        if (items > 100) complexity += (items - 100) * 1;

        // Учитываем плотность блоков
        complexity += Math.min(sampledBlocks / 10, 50);

        // The block-density term can add at most 50, and the total is capped at 1000.
        return Math.min(complexity, 1000);
    }

    private double calculatePerformanceImpact(int tileEntities, int mobs, int items,
                                              double entityDensity, boolean hasRedstone) {
        // Worked example: 4 tile entities, 2 mobs, 10 items and density 0.05 give 2+0.6+0.5+0.5 =
        // 3.6, and redstone raises that to 5.4.
        double impact = 0.0;

        impact += tileEntities * 0.5;
        impact += mobs * 0.3;
        impact += items * 0.05;
        impact += entityDensity * 10.0;

        if (hasRedstone) impact *= 1.5;

        // Удвоение при большом количестве tile entities
        if (tileEntities > 100) impact *= 2.0;

        // More than 100 tile entities alone give over 50 before doubling, so any such chunk
        // reaches the 100 cap.
        return Math.min(impact, 100.0);
    }

    private int estimateMemoryUsage(int entities, int tileEntities, int blocks) {
        // Example, in bytes: 13 entities, 4 tile entities and 200 sampled blocks give
        // 8192+6656+4096+800 = 19744. The block term is at most 1536, because sampling yields at
        // most 384 blocks.
        int baseMemory = 8192; // 8KB базовое
        int entityMemory = entities * 512; // 512 байт на сущность
        int tileMemory = tileEntities * 1024; // 1KB на tile entity
        int blockMemory = blocks * 4; // 4 байта на блок в снимке

        return baseMemory + entityMemory + tileMemory + blockMemory;
    }

    private int calculateSmartPriority(int complexity, double performanceImpact,
                                       boolean hasStructures, double entityDensity) {
        // Example: complexity 201 and impact 5.4 give (int)(80.4+3.24) = 83. Player structures add
        // 20, which makes 103, and that is capped to 100.
        int priority = (int)(complexity * 0.4 + performanceImpact * 0.6);

        if (hasStructures) priority += 20;
        // Only densities above 1.0 add anything. Example: 300 entities give a density of 1.171875,
        // which adds 11.
        if (entityDensity > 1.0) priority += (int)(entityDensity * 10);

        return Math.min(priority, 100);
    }

    private boolean isPlayerStructureBlock(Material material) {
        String name = material.name();
        // A single substring match on the enum name sets hasPlayerStructures, which adds 20 to
        // priority.
        return name.contains("CHEST") ||
                name.contains("FURNACE") ||
                name.contains("CRAFTING") ||
                name.contains("ANVIL") ||
                name.contains("ENCHANTING") ||
                name.contains("BREWING") ||
                name.contains("BED") ||
                name.contains("BEACON") ||
                name.contains("ENDER_CHEST") ||
                name.contains("SHULKER");
    }

    private boolean isRedstoneComponent(Material material) {
        String name = material.name();
        // Used for both tile-entity types and sampled blocks. HOPPER, DROPPER and DISPENSER tile
        // entities are categorized as AUTOMATION, but they still set hasRedstone and join the
        // redstone diversity count.
        return name.contains("REDSTONE") ||
                name.contains("PISTON") ||
                name.contains("OBSERVER") ||
                name.contains("HOPPER") ||
                name.contains("COMPARATOR") ||
                name.contains("REPEATER") ||
                name.contains("DROPPER") ||
                name.contains("DISPENSER") ||
                name.contains("RAIL") ||
                name.contains("LEVER") ||
                name.contains("BUTTON") ||
                name.contains("PRESSURE");
    }

    /**
     * Вспомогательный класс для хранения данных чанка
     */
    private static class ChunkDataSnapshot {
        /**
         * Everything analyzeSnapshot reads, gathered in one main-thread pass by captureChunkData.
         */
        public final Entity[] entities;
        public final int tileEntityCount;
        public final List<Material> tileEntityTypes;
        public final ChunkSnapshot snapshot;
        public final int minHeight;

        public ChunkDataSnapshot(Entity[] entities, int tileEntityCount,
                                 List<Material> tileEntityTypes, ChunkSnapshot snapshot, int minHeight) {
            this.entities = entities;
            this.tileEntityCount = tileEntityCount;
            this.tileEntityTypes = tileEntityTypes;
            this.snapshot = snapshot;
            this.minHeight = minHeight;
        }
    }

    /**
     * All counts and scores are zero and the timestamp is the current time. The callers that
     * return it never store it in the cache.
     */
    private ChunkAnalysisData createEmptyAnalysis() {
        return new ChunkAnalysisData(
                new HashMap<>(), new HashMap<>(), 0, 0,
                false, false, false, 0, 0.0, 0, 0, 0, 0.0, 0
        );
    }

    // ==================== КОМПЛЕКСНЫЙ АНАЛИЗ МИРА ====================

    public List<ChunkAnalysisData> analyzeWorld(World world) {
        // Results follow the order of getLoadedChunks. Off the main thread, each uncached chunk
        // waits separately, for up to two seconds, and timeouts or failures add all-zero entries.
        List<ChunkAnalysisData> results = new ArrayList<>();
        Chunk[] loadedChunks = world.getLoadedChunks();

        for (Chunk chunk : loadedChunks) {
            results.add(analyzeChunkSync(chunk));
        }

        return results;
    }

    public Map<String, Object> getWorldStatistics(World world) {
        List<ChunkAnalysisData> analyses = analyzeWorld(world);
        Map<String, Object> stats = new HashMap<>();

        // With no loaded chunks the map holds only the status key.
        if (analyses.isEmpty()) {
            stats.put("status", "No chunks loaded");
            return stats;
        }

        int totalComplexity = 0;
        int highPriorityChunks = 0;
        int extremeComplexityChunks = 0;
        int structureChunks = 0;
        int redstoneChunks = 0;
        int farmChunks = 0;
        double totalPerformanceImpact = 0;
        long totalMemoryUsage = 0;
        int totalMobs = 0;
        int totalItems = 0;
        int totalTileEntities = 0;

        for (ChunkAnalysisData data : analyses) {
            totalComplexity += data.complexity;
            totalPerformanceImpact += data.performanceImpact;
            totalMemoryUsage += data.estimatedMemoryUsage;
            totalMobs += data.mobCount;
            totalItems += data.itemCount;
            totalTileEntities += data.tileEntityCount;

            // A priority above 70 counts as high. Complexity of 300 or more matches the EXTREME
            // level.
            if (data.priority > 70) highPriorityChunks++;
            if (data.complexity >= 300) extremeComplexityChunks++;
            if (data.hasPlayerStructures) structureChunks++;
            if (data.hasRedstone) redstoneChunks++;
            if (data.hasFarmland) farmChunks++;
        }

        stats.put("totalChunks", analyses.size());
        // Integer division truncates, so a total of 1000 over 3 chunks reports 333. The impact
        // average is kept as a double.
        stats.put("averageComplexity", analyses.isEmpty() ? 0 : totalComplexity / analyses.size());
        stats.put("averagePerformanceImpact", analyses.isEmpty() ? 0.0 : totalPerformanceImpact / analyses.size());
        // Bytes are converted to whole megabytes, rounding down. Example: 40 chunks at 19744 bytes
        // each total 789760 bytes, which reports 0.
        stats.put("totalMemoryUsageMB", totalMemoryUsage / (1024 * 1024));
        stats.put("highPriorityChunks", highPriorityChunks);
        stats.put("extremeComplexityChunks", extremeComplexityChunks);
        stats.put("structureChunks", structureChunks);
        stats.put("redstoneChunks", redstoneChunks);
        stats.put("farmChunks", farmChunks);
        stats.put("totalMobs", totalMobs);
        stats.put("totalItems", totalItems);
        stats.put("totalTileEntities", totalTileEntities);
        stats.put("averageMobsPerChunk", analyses.isEmpty() ? 0 : totalMobs / analyses.size());
        stats.put("averageTileEntitiesPerChunk", analyses.isEmpty() ? 0 : totalTileEntities / analyses.size());

        return stats;
    }

    // ==================== УПРАВЛЕНИЕ КЭШЕМ ====================

    public void clearCache() {
        analysisCache.clear();
    }

    public void cleanExpiredCache() {
        // Lookups already ignore expired entries, so this only frees their memory.
        analysisCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
}
