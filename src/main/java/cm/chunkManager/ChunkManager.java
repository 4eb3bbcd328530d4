/*
 * Runs a Bukkit plugin that loads chunks ahead of moving players, unloads cold chunks and shrinks
 * the load radius when the server struggles. onEnable builds the components first, then registers
 * this object as event listener, command executor and tab completer, then starts the repeating
 * tasks, in that order because each later step uses the components. Player moves feed load tasks
 * to ChunkProcessor, and chunk load and unload events feed SmartChunkUnloader and ChunkCache.
 * Scheduled tasks drain the cache queue, unload cold chunks and judge performance. Maintenance
 * state lives in three flags shared by the commands, the performance callback and the API methods.
 * The advanced components exist only when the config enables them, and each use of them checks
 * advancedFeaturesEnabled first.
 */
package cm.chunkManager;

import cm.chunkManager.api.ChunkManagerAPI;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.metrics.MetricsCollector;
import org.bstats.bukkit.Metrics;
import cm.chunkManager.utils.MemoryManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chunk management plugin.
 *
 * Features:
 * - Asynchronous chunk loading
 * - Smart unloading system with heat maps
 * - Memory management
 * - Multi-language support
 * - Integrated performance monitoring
 * - Automatic maintenance mode
 * - Optional advanced features: chunk analysis, region optimization,
 *   chunk prefetching, chunk events and metrics collection
 */
public class ChunkManager extends JavaPlugin implements Listener, TabCompleter, ChunkManagerAPI {

    // === Core Components ===
    private TaskManager taskManager;
    /**
     * Built from the configured size and expiration, and replaced by a fresh instance on
     * /chunkreload. Tasks and handlers read this field on each run, so they move to the new
     * instance, while entries held by the old one are not carried over.
     */
    private ChunkCache chunkCache;
    /**
     * Owns the dynamic radius, the shared value that preloading, maintenance mode and the
     * performance handler read and overwrite at run time.
     */
    private ConfigurationManager configManager;
    private PerformanceMonitor performanceMonitor;
    /**
     * Its low-memory mode halves the per-tick queue budget and takes one off the effective preload
     * radius.
     */
    private MemoryManager memoryManager;
    private ChunkProcessor chunkProcessor;
    /**
     * Gets chunk load, unload, access and player-quit notifications from the handlers below, and
     * does the actual cold-chunk unloading for the periodic task, the optimize command and the
     * API.
     */
    private SmartChunkUnloader smartUnloader;
    private LanguageManager languageManager;

    // === Advanced Components ===
    private ChunkAnalyzer chunkAnalyzer;
    /**
     * These five stay null when advanced features are off, which is why every use of them sits
     * behind advancedFeaturesEnabled.
     */
    private RegionOptimizer regionOptimizer;
    private ChunkPrefetcher chunkPrefetcher;
    private ChunkEventManager eventManager;
    private MetricsCollector metricsCollector;

    // === Utilities ===
    private final DecimalFormat df = new DecimalFormat("#.##");

    // === Player Tracking ===
    private final Map<UUID, Integer> playerRadiusOverrides = new ConcurrentHashMap<>();
    /**
     * Holds the time in milliseconds of each player's latest chunk-boundary crossing; it is
     * written on move and the entry is dropped on quit.
     */
    private final Map<UUID, Long> lastPlayerActivity = new ConcurrentHashMap<>();

    // === Maintenance Mode ===
    private boolean maintenanceMode;
    /**
     * True when maintenance was entered automatically or resumed from config at startup.
     * adjustSettingsBasedOnPerformance and the EXCELLENT case only end maintenance while this is
     * set, so a manually enabled mode stays until a manual off.
     */
    private boolean autoMaintenanceActive;
    /**
     * When true, monitorPerformance and handlePerformanceChange return at once, so nothing changes
     * maintenance or the radius automatically. It starts as the inverse of the config's
     * auto-maintenance flag, flips on /maintenance auto, and becomes true when a manual or API
     * call switches maintenance from on to off.
     */
    private boolean manualOverride;

    // === Advanced Features Config ===
    private boolean advancedFeaturesEnabled;

    @Override
    public void onEnable() {
        // Must run first, because the listener, command and task registrations that follow all use
        // the fields it fills.
        initializeComponents();
        getServer().getPluginManager().registerEvents(this, this);
        registerCommands();
        startTasks();
        setupEventListeners();
        new Metrics(this, 22717);
        getLogger().info("✓ ChunkManager v1.1.6 enabled successfully");
        getLogger().info("✓ Loaded " + languageManager.getAvailableLanguages().size() + " languages");
        getLogger().info("✓ Advanced features: " + (advancedFeaturesEnabled ? "ENABLED" : "DISABLED"));
    }

    /**
     * Order matters here. The config manager must exist before the cache, which takes its size and
     * expiration from it. The maintenance flags must also be set before the performance handler is
     * attached, since that handler reads them.
     */
    private void initializeComponents() {
        // Core components
        this.taskManager = new TaskManager(this);
        this.configManager = new ConfigurationManager(this);
        this.languageManager = new LanguageManager(this);
        // Size and expiration are read once here. Only the reload command applies new values, and
        // it does so by building a new cache.
        this.chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());
        this.performanceMonitor = new PerformanceMonitor(this);
        this.memoryManager = new MemoryManager(this, 1000);

        // Processing components
        int coreThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        // Thread counts scale with the CPU count. For example, 8 processors give 4 core and 8
        // maximum threads, while 2 processors still get the floors of 2 and 4.
        int maxThreads = Math.max(4, Runtime.getRuntime().availableProcessors());
        this.chunkProcessor = new ChunkProcessor(this, coreThreads, maxThreads);
        this.smartUnloader = new SmartChunkUnloader(this, chunkProcessor);

        // Advanced components
        this.advancedFeaturesEnabled = getConfig().getBoolean("advanced-features.enabled", true);

        // The flag is read straight from the plugin config, defaulting to true, and only here.
        // Neither reload path reads it again, so a change needs the plugin to be enabled anew.
        if (advancedFeaturesEnabled) {
            this.chunkAnalyzer = new ChunkAnalyzer(this);
            this.regionOptimizer = new RegionOptimizer(this);
            this.chunkPrefetcher = new ChunkPrefetcher(this);
            this.eventManager = new ChunkEventManager(this);
            this.metricsCollector = new MetricsCollector(this);

            // Start metrics collection
            boolean exportMetrics = getConfig().getBoolean("performance.export-metrics", false);
            // Export is off unless configured, and the interval defaults to 300. startExporting
            // receives both values even when export is off.
            int metricsInterval = getConfig().getInt("performance.metrics-interval", 300);
            metricsCollector.startExporting(exportMetrics, metricsInterval);
        }

        // Maintenance mode setup
        this.maintenanceMode = configManager.isMaintenanceModeEnabled();
        // Auto-maintenance disabled in config means manual override, which mutes both automatic
        // paths from the first check onward.
        this.manualOverride = !configManager.isAutoMaintenanceEnabled();
        // A maintenance mode saved as enabled is resumed with the maintenance radius and marked
        // automatic, so good performance can end it later, provided automatic control is on.
        if (maintenanceMode) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            this.autoMaintenanceActive = true;
        }

        // Performance handler
        performanceMonitor.setPerformanceHandler(this::handlePerformanceChange);
    }

    /**
     * getCommand returns null for a name missing from plugin.yml, so such commands are skipped
     * instead of failing startup. The names here must match the ones onCommand and onTabComplete
     * switch on.
     */
    private void registerCommands() {
        String[] commands = {
                "chunkstatus", "chunkreload", "optimizechunks", "chunkgc",
                "chunksummary", "maintenance", "chunklang", "chunkanalyze",
                "chunkregions", "chunkmetrics"
        };

        for (String cmdName : commands) {
            PluginCommand cmd = getCommand(cmdName);
            if (cmd != null) {
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
    }

    /**
     * Tick intervals assume 20 ticks per second. At that rate, 1 is every tick, 100 is five
     * seconds, 200 ten, 400 twenty, 600 thirty, 1200 a minute and 6000 five minutes. Of the tasks
     * started here, only the memory check runs off the main thread.
     */
    private void startTasks() {
        taskManager.startTask("chunkLoader", this::processChunkQueue, 1L, 1L);
        taskManager.startTask("smartUnloader", this::performSmartUnload, 200L, 200L);
        taskManager.startTask("cacheCleaner", () -> chunkCache.cleanExpiredCache(), 600L, 600L);
        taskManager.startTask("tickUpdater", () -> performanceMonitor.updateTickTime(), 1L, 1L);
        taskManager.startTask("performanceMonitor", this::monitorPerformance, 200L, 200L);
        taskManager.startAsyncTask("memoryMonitor", () -> memoryManager.checkMemoryStatus(), 400L, 400L);

        // Advanced tasks
        if (advancedFeaturesEnabled) {
            // These three tasks use advanced components, so they are scheduled only when those
            // components were built.
            taskManager.startTask("regionDecay", () -> regionOptimizer.decayActivityScores(), 1200L, 1200L);
            taskManager.startTask("analyzerCleanup", () -> chunkAnalyzer.cleanExpiredCache(), 6000L, 6000L);
            taskManager.startTask("metricsUpdate", this::updateMetrics, 100L, 100L);
        }
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled before anything is cleared or shut down, so no repeating task runs
        // against a component that is being torn down.
        taskManager.cancelAllTasks();
        chunkCache.clearAll();
        memoryManager.cleanup();
        chunkProcessor.shutdown();
        smartUnloader.cleanup();

        if (advancedFeaturesEnabled) {
            regionOptimizer.cleanup();
            chunkPrefetcher.shutdown();
            chunkAnalyzer.clearCache();
            metricsCollector.shutdown();
        }

        getLogger().info("✓ ChunkManager disabled successfully");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so command
        // names match the same way on every system.
        String cmdName = command.getName().toLowerCase(Locale.ROOT);

        // /chunklang is dispatched before the common permission check and performs its own. Both
        // routes return true after a denial, so Bukkit does not print the usage text.
        if (cmdName.equals("chunklang")) {
            if (requireAdmin(sender)) {
                handleLanguageCommand(sender, args);
            }
            return true;
        }

        if (!requireAdmin(sender)) {
            return true;
        }

        // With advanced features off, the three advanced commands send nothing and still return
        // true. Only a name outside the list reaches default and returns false, which makes Bukkit
        // show the command's usage.
        switch (cmdName) {
            case "chunkstatus" -> displayChunkInfo(sender);
            case "chunkreload" -> reloadConfigValues(sender);
            case "optimizechunks" -> optimizeChunks(sender);
            case "chunkgc" -> runChunkGC(sender);
            case "chunksummary" -> generateChunkSummary(sender);
            case "maintenance" -> handleMaintenanceCommand(sender, args);
            case "chunkanalyze" -> {
                if (advancedFeaturesEnabled) {
                    analyzeChunks(sender, args);
                }
            }
            case "chunkregions" -> {
                if (advancedFeaturesEnabled) {
                    displayRegionInfo(sender);
                }
            }
            case "chunkmetrics" -> {
                if (advancedFeaturesEnabled) {
                    displayMetrics(sender);
                }
            }
            default -> {
                return false;
            }
        }

        return true;
    }

    /**
     * With no argument, this lists the current and available languages. Otherwise it uses only the
     * first argument, switches if that is a known code, and writes the code to config.yml through
     * saveConfig.
     */
    private void handleLanguageCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "Current language: " + ChatColor.WHITE + languageManager.getCurrentLanguageName());
            sender.sendMessage(ChatColor.AQUA + "Available languages:");
            languageManager.getAvailableLanguages().forEach((code, name) -> {
                sender.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + code + ChatColor.GRAY + " (" + name + ")");
            });
            sender.sendMessage(ChatColor.YELLOW + "Usage: /chunklang <language-code>");
        } else {
            String langCode = args[0].toLowerCase();
            // The lowercased code must be a key of the available-languages map. Anything else is
            // echoed back in the error message and nothing changes.
            if (languageManager.getAvailableLanguages().containsKey(langCode)) {
                languageManager.setLanguage(langCode);
                getConfig().set("language", langCode);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Language changed to: " + languageManager.getCurrentLanguageName());
            } else {
                sender.sendMessage(ChatColor.RED + "Invalid language code: " + langCode);
            }
        }
    }

    /**
     * Returns true when the sender holds chunkmanager.admin. On denial it sends the localized
     * no-permission message itself, so callers just stop.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            sender.sendMessage(ChatColor.RED + languageManager.getMessage("no-permission"));
            return false;
        }
        return true;
    }

    /**
     * "on" and "off" pass autoMode false, so they count as manual. A manual on cannot be ended by
     * good performance, and a manual off switches automatic control off.
     */
    private void handleMaintenanceCommand(CommandSender sender, String[] args) {
        if (args.length == 0) {
            showMaintenanceStatus(sender);
            return;
        }

        // Subcommands are lowercased first, so "ON" works too. An unknown word prints the usage
        // line without changing anything.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on" -> setMaintenanceMode(true, sender, false);
            case "off" -> setMaintenanceMode(false, sender, false);
            case "status" -> showMaintenanceStatus(sender);
            case "auto" -> toggleAutoMaintenance(sender);
            default -> sender.sendMessage(ChatColor.RED + "Usage: /maintenance <on|off|auto|status>");
        }
    }

    /**
     * Flips automatic control without touching the current maintenance state. The message reports
     * "disabled" when the override is now on, and the saved auto-maintenance value is the inverse
     * of the override. For example, an override of false becomes true, shows "disabled" and saves
     * false.
     */
    private void toggleAutoMaintenance(CommandSender sender) {
        manualOverride = !manualOverride;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("state", manualOverride ? "disabled" : "enabled");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-toggle", placeholders));
        configManager.saveAutoMaintenance(!manualOverride);
    }

    /**
     * This is the central maintenance switch used by commands, automatic checks and the API.
     * Asking for the current state only shows the status, so repeated calls change nothing.
     * Enabling applies the maintenance radius and records whether the change was automatic;
     * disabling restores the default radius.
     */
    private void setMaintenanceMode(boolean enable, CommandSender sender, boolean autoMode) {
        if (maintenanceMode == enable) {
            showMaintenanceStatus(sender);
            return;
        }

        maintenanceMode = enable;
        if (enable) {
            configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            this.autoMaintenanceActive = autoMode;
            Map<String, String> placeholders = new HashMap<>();
            // The radius placeholder is read back after it was set, so the message shows the value
            // the config manager now holds.
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-enabled", placeholders));
        } else {
            configManager.setDynamicRadius(configManager.getDefaultRadius());
            // Only a manual off clears the automatic marker and turns on the override. After a
            // manual off, automatic checks do not re-enter maintenance until someone sends
            // /maintenance auto. An automatic off leaves both flags alone.
            if (!autoMode) {
                this.autoMaintenanceActive = false;
                this.manualOverride = true;
            }
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
            sendColoredMessage(sender, languageManager.getMessage("maintenance-mode-disabled", placeholders));
        }
        // The new state is persisted after the in-memory switch and the message, for both enable
        // and disable.
        configManager.saveMaintenanceMode(enable);
    }

    /**
     * The console gets a color-stripped log line instead of a chat message. Any other sender gets
     * the message and, if configured, a server broadcast. Automatic changes and API calls pass the
     * console sender, so they are logged but never broadcast.
     */
    private void sendColoredMessage(CommandSender sender, String message) {
        if (sender == Bukkit.getConsoleSender()) {
            getLogger().info(ChatColor.stripColor(message));
        } else {
            sender.sendMessage(message);
            if (configManager.shouldBroadcastMaintenanceChanges()) {
                Bukkit.getServer().broadcastMessage(message);
            }
        }
    }

    /**
     * The "auto" placeholder is the inverse of manualOverride, matching the wording
     * toggleAutoMaintenance uses.
     */
    private void showMaintenanceStatus(CommandSender sender) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("status", (maintenanceMode ? "ENABLED" : "DISABLED"));
        placeholders.put("radius", String.valueOf(configManager.getDynamicRadius()));
        placeholders.put("auto", (manualOverride ? "DISABLED" : "ENABLED"));

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Maintenance Status" + ChatColor.GRAY + " ---");
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("maintenance-mode-status", placeholders));
        sender.sendMessage(ChatColor.YELLOW + languageManager.getMessage("auto-maintenance-status", placeholders));
        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Takes a snapshot of both flags before reloading, so a manually controlled state survives the
     * reload.
     */
    private void reloadConfigValues(CommandSender sender) {
        boolean previousMaintenanceMode = maintenanceMode;
        boolean previousManualOverride = manualOverride;

        configManager.reload();
        languageManager.reloadLanguages();
        // The cache is rebuilt with the reloaded size and expiration. Anything queued or marked
        // keep-loaded in the previous instance is left behind with it.
        this.chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), configManager.getCacheExpirationTime());

        // If manual override was on before the reload, the old flags are put back, along with the
        // maintenance radius when maintenance was on. If automatic control was on, the flags are
        // not touched here and the next performance check decides.
        if (previousManualOverride) {
            maintenanceMode = previousMaintenanceMode;
            manualOverride = previousManualOverride;
            if (maintenanceMode) {
                configManager.setDynamicRadius(configManager.getMaintenanceModeRadius());
            }
        }

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("config-reloaded"));
    }

    /**
     * Collects the performance info, memory and heat-map figures first, then prints them. A
     * heat-map key missing from the unloader's map prints as "null" through string concatenation.
     */
    private void displayChunkInfo(CommandSender sender) {
        Map<String, String> info = performanceMonitor.getPerformanceInfo();
        MemoryManager.MemoryStats memStats = memoryManager.getMemoryStats();
        Map<String, Object> heatStats = smartUnloader.getHeatMapStats();

        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = 20.0;
        if (tickTime > 50.0) {
            // TPS from the average tick time: full 20 up to 50 ms, then the ticks that fit in a
            // second. Example: 100 ms gives 1000/100 = 10.0. The same formula appears in
            // updateMetrics and displayMetrics, so change all three together.
            tps = 1000.0 / tickTime;
        }

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "ChunkManager v1.1.6 Status" + ChatColor.GRAY + " ---");

        // TPS Display with color coding
        ChatColor tpsColor = tps >= 19.0 ? ChatColor.GREEN :
                tps >= 17.0 ? ChatColor.YELLOW :
                        tps >= 15.0 ? ChatColor.GOLD :
                                ChatColor.RED;
        // TPS color bands: 19.5 is green, 18 yellow, 16 gold and 12 red. Because TPS stays at 20
        // up to 50 ms, any tick time up to about 52.6 ms still shows green, since 1000/52.6 is
        // 19.0.
        sender.sendMessage(ChatColor.AQUA + "Server TPS: " + tpsColor + df.format(tps) + "/20.0 " + ChatColor.GRAY + "(" + df.format(tickTime) + "ms tick)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-in-queue", Collections.singletonMap("size", String.valueOf(chunkCache.getQueueSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("chunks-kept-loaded", Collections.singletonMap("size", String.valueOf(chunkCache.getKeepLoadedSize()))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("online-players", Collections.singletonMap("count", info.get("online_players"))));
        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("total-loaded-chunks", Collections.singletonMap("count", info.get("total_chunks"))));

        // Above 80 percent is red, above 60 is yellow, otherwise green. Exactly 80 shows yellow.
        ChatColor memColor = memStats.usagePercentage > 80.0 ? ChatColor.RED :
                memStats.usagePercentage > 60.0 ? ChatColor.YELLOW : ChatColor.GREEN;
        sender.sendMessage(ChatColor.AQUA + "Memory: " + memColor + df.format(memStats.usedMB) + "/" +
                df.format(memStats.maxMB) + " MB " + ChatColor.GRAY + "(" +
                df.format(memStats.usagePercentage) + "%)");

        sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("dynamic-radius", Collections.singletonMap("radius", String.valueOf(configManager.getDynamicRadius()))));

        if (maintenanceMode) {
            sender.sendMessage(ChatColor.YELLOW + "⚠ MAINTENANCE MODE ACTIVE");
        }

        // Show Heat Map stats
        sender.sendMessage(ChatColor.AQUA + "Heat Map: " + ChatColor.WHITE + "Hot: " + heatStats.get("hotChunks") +
                ", Cold: " + heatStats.get("coldChunks") + ", Total: " + heatStats.get("totalChunks"));

        // Show processor queue
        sender.sendMessage(ChatColor.AQUA + "Processor Queue: " + ChatColor.WHITE +
                chunkProcessor.getQueueSize() + " (Active Threads: " + chunkProcessor.getActiveThreads() + ")");

        // Advanced features status
        if (advancedFeaturesEnabled) {
            sender.sendMessage(ChatColor.DARK_AQUA + "Advanced Features: " + ChatColor.GREEN + "ENABLED");
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * The start event fires on the calling thread before any work, and the listener from
     * setupEventListeners counts it as an optimization run. The per-world unload passes 50, where
     * the periodic task passes 10 and the forced API optimization passes 100.
     */
    private void optimizeChunks(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Optimizing chunks...");
        if (advancedFeaturesEnabled) eventManager.fireOptimizationStartEvent();
        // The async task sums how many chunks each pass reports as unloaded. Blacklisted worlds
        // contribute nothing.
        taskManager.runAsyncTask("optimize", () -> {
            int totalUnloaded = 0;
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) {
                    totalUnloaded += smartUnloader.performSmartUnload(world, 50);
                }
            }

            PerformanceMonitor.PerformanceData perfData = performanceMonitor.getCurrentPerformance();
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("unloaded_chunks", String.valueOf(totalUnloaded));
            placeholders.put("memory_usage", df.format(perfData.memoryUsage));
            placeholders.put("average_tick_time", df.format(perfData.tickTime));

            // The report is handed back through runTask, so the messages are sent from the main
            // thread.
            Bukkit.getScheduler().runTask(this, () -> {
                sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Optimization Results" + ChatColor.GRAY + " ---");
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("unloaded-chunks", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-memory-usage", placeholders));
                sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("current-average-tick-time", placeholders));
                sender.sendMessage(ChatColor.GRAY + "---------------------------");
            });
        });
    }

    /**
     * Messages are sent from inside the garbage-collection callback. The result map needs numeric
     * "before", "after" and "freed" entries, because DecimalFormat rejects a null or non-number
     * value with an exception.
     */
    private void runChunkGC(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Cleaning memory...");
        performanceMonitor.runGarbageCollection(results -> {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("before_gc", df.format(results.get("before")));
            placeholders.put("after_gc", df.format(results.get("after")));
            placeholders.put("freed_memory", df.format(results.get("freed")));

            sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Memory Cleanup Results" + ChatColor.GRAY + " ---");
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-before-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("memory-after-gc", placeholders));
            sender.sendMessage(ChatColor.AQUA + languageManager.getMessage("freed-memory", placeholders));
            sender.sendMessage(ChatColor.GRAY + "---------------------------");
        });
    }

    /**
     * Works as four chained tasks: an async start, a main-thread pass that gathers statistics for
     * each allowed world, an async pass that builds the text, and a final main-thread send. The
     * map filled on the main thread is only read by the task scheduled after that fill, so the
     * scheduler hand-off orders the access.
     */
    private void generateChunkSummary(CommandSender sender) {
        sender.sendMessage(ChatColor.GRAY + "⌛ " + ChatColor.AQUA + "Generating summary...");
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Map<World, PerformanceMonitor.WorldStatistics> worldStats = new HashMap<>();

            // World statistics are gathered inside this main-thread task, because entity and chunk
            // counts are read there.
            Bukkit.getScheduler().runTask(this, () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        worldStats.put(world, performanceMonitor.gatherWorldStatistics(world));
                    }
                }

                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    StringBuilder summary = new StringBuilder();
                    summary.append(ChatColor.GRAY).append("--- ").append(ChatColor.AQUA)
                            .append("World Analysis").append(ChatColor.GRAY).append(" ---\n");

                    // The world list is read again here. A world added after the gathering pass
                    // has no entry and is skipped, while blacklisted worlds still get a one-line
                    // notice.
                    for (World world : Bukkit.getWorlds()) {
                        if (isWorldBlacklisted(world)) {
                            summary.append(ChatColor.RED).append("World '").append(world.getName())
                                    .append("' is blacklisted\n\n");
                            continue;
                        }
                        if (worldStats.containsKey(world)) {
                            appendWorldSummary(summary, world, worldStats.get(world));
                        }
                    }

                    summary.append(ChatColor.GRAY).append("---------------------------");
                    // The finished text is one string with embedded newlines, sent as a single
                    // message from the main thread.
                    Bukkit.getScheduler().runTask(this, () ->
                            sender.sendMessage(summary.toString()));
                });
            });
        });
    }

    /**
     * The loaded-chunk count is read live from the world, while the other four lines all take the
     * same placeholder map built from the gathered statistics.
     */
    private void appendWorldSummary(StringBuilder summary, World world, PerformanceMonitor.WorldStatistics stats) {
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("world-name",
                Collections.singletonMap("world", world.getName()))).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("loaded-chunks",
                Collections.singletonMap("count", String.valueOf(world.getLoadedChunks().length)))).append("\n");
        Map<String, String> placeholders = stats.toPlaceholderMap();
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("active-chunks", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-tile-entities", placeholders)).append("\n");
        summary.append(ChatColor.AQUA).append(languageManager.getMessage("total-players", placeholders)).append("\n\n");
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only moves that cross a chunk boundary do any work, so a player walking inside one chunk
        // costs a single chunk comparison per event.
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) {
            return;
        }

        Player player = event.getPlayer();
        World world = player.getWorld();

        if (world == null || isWorldBlacklisted(world)) {
            return;
        }

        // Queue async loading of the chunks around the new position
        preloadChunksAround(event.getTo(), player);
        lastPlayerActivity.put(player.getUniqueId(), System.currentTimeMillis());

        // Advanced features
        if (advancedFeaturesEnabled) {
            // The region optimizer receives the old and new positions of the chunk crossing, after
            // the preload has already been queued.
            regionOptimizer.onPlayerMove(player, event.getFrom(), event.getTo());
            chunkPrefetcher.trackPlayerMovement(player);
            metricsCollector.recordMetric("player_movements", 1L);
        }
    }

    /**
     * Clears every per-player entry so the maps do not keep departed players. The advanced
     * trackers are told only when they exist.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        playerRadiusOverrides.remove(player.getUniqueId());
        lastPlayerActivity.remove(player.getUniqueId());
        smartUnloader.onPlayerQuit(player);

        if (advancedFeaturesEnabled) {
            regionOptimizer.onPlayerQuit(player);
            chunkPrefetcher.onPlayerQuit(player);
        }
    }

    /**
     * Chunks in blacklisted worlds are ignored entirely. The fired event carries whether the chunk
     * was newly generated, and no extra value is passed as the third argument.
     */
    @EventHandler
    public void onChunkLoad(org.bukkit.event.world.ChunkLoadEvent event) {
        Chunk chunk = event.getChunk();

        if (!isWorldBlacklisted(chunk.getWorld())) {
            smartUnloader.onChunkLoad(chunk);

            if (advancedFeaturesEnabled) {
                eventManager.fireLoadEvent(chunk, event.isNewChunk(), null);
                metricsCollector.recordMetric("chunks_loaded", 1L);
            }
        }
    }

    /**
     * A chunk marked keep-loaded is taken out of that set and queued, so processChunkQueue submits
     * it for loading again on a later tick. Any other chunk goes into the cache unless it is
     * already there.
     */
    @EventHandler
    public void onChunkUnload(org.bukkit.event.world.ChunkUnloadEvent event) {
        Chunk c = event.getChunk();
        if (isWorldBlacklisted(c.getWorld())) return;
        smartUnloader.onChunkUnload(c);

        if (chunkCache.shouldKeepLoaded(c)) {
            chunkCache.removeFromKeepLoaded(c);
            chunkCache.addToQueue(c);
        } else if (!chunkCache.isCached(c)) {
            chunkCache.addToCache(c);
        }

        if (advancedFeaturesEnabled) {
            eventManager.fireUnloadEvent(c, ChunkEventManager.ChunkUnloadEvent.UnloadReason.AUTOMATIC);
            metricsCollector.recordMetric("chunks_unloaded", 1L);
        }
    }

    /**
     * Block coordinates become chunk coordinates through an arithmetic shift by 4, which rounds
     * toward negative infinity. For example, block 37 gives chunk 2 and block -17 gives chunk -2.
     * Only chunks not yet loaded are submitted, and when a load task completes, the unloader
     * records an access for that chunk.
     */
    private void preloadChunksAround(Location location, Player player) {
        World world = location.getWorld();
        if (world == null) return;

        int radius = getEffectiveRadius(player);
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        // The cache supplies the chunks around the center for the effective radius. They come back
        // as a Set, so each chunk is considered once.
        Set<Chunk> chunks = chunkCache.getChunksAroundLocation(world, centerX, centerZ, radius);

        for (Chunk chunk : chunks) {
            if (!chunk.isLoaded()) {
                // Submit async loading task
                chunkProcessor.submitLoadTask(chunk)
                        .thenRun(() -> {
                            // Track if chunk was accessed
                            smartUnloader.onChunkAccess(chunk);
                        });
            }
        }
    }

    /**
     * Low memory takes precedence over a player override: the dynamic radius drops by one with a
     * floor of 1, so 4 gives 3 and 1 stays 1. Otherwise a player override wins when present, and
     * the dynamic radius applies to everyone else.
     */
    private int getEffectiveRadius(Player player) {
        if (memoryManager.isLowMemoryMode()) {
            return Math.max(1, configManager.getDynamicRadius() - 1);
        }

        Integer override = playerRadiusOverrides.get(player.getUniqueId());
        return override != null ? override : configManager.getDynamicRadius();
    }

    /**
     * Runs every tick with a budget equal to the configured maximum. While memory is low the
     * budget is halved with a floor of 1: 8 becomes 4, and 1 stays 1 because 1/2 is 0. A null poll
     * spends no budget.
     */
    private void processChunkQueue() {
        int chunksLoaded = 0;
        int maxChunks = memoryManager.isLowMemoryMode() ?
                Math.max(1, configManager.getMaxChunksToLoad() / 2) :
                configManager.getMaxChunksToLoad();

        while (chunksLoaded < maxChunks && !chunkCache.isQueueEmpty()) {
            Chunk chunk = chunkCache.pollFromQueue();
            if (chunk != null) {
                // Submit async loading task
                chunkProcessor.submitLoadTask(chunk);
                chunksLoaded++;
            }
        }
    }

    /**
     * Every ten seconds, each allowed world gets an unload pass with the argument 10. The count is
     * logged at FINE level only when it is above zero.
     */
    private void performSmartUnload() {
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                // Unload cold chunks
                int unloaded = smartUnloader.performSmartUnload(world, 10);
                if (unloaded > 0) {
                    getLogger().fine("Smart unloaded " + unloaded + " cold chunks from " + world.getName());
                }
            }
        }
    }

    /**
     * Runs every ten seconds unless automatic control is off. analyzePerformance runs before the
     * threshold check in adjustSettingsBasedOnPerformance.
     */
    private void monitorPerformance() {
        if (manualOverride) {
            return;
        }
        performanceMonitor.analyzePerformance();
        adjustSettingsBasedOnPerformance();
    }

    /**
     * Invoked through the handler attached in initializeComponents. Changes go through the console
     * sender with autoMode true, so CRITICAL marks the mode automatic and a later EXCELLENT report
     * or threshold recovery can end it. Statuses without a case change nothing.
     */
    private void handlePerformanceChange(PerformanceMonitor.PerformanceStatus status) {
        if (manualOverride) {
            return; // Don't auto-adjust with manual override
        }

        switch (status) {
            // CRITICAL always forces automatic maintenance. POOR steps the radius down by one to a
            // floor of 1. EXCELLENT first leaves auto-enabled maintenance, and with maintenance off
            // steps the radius up by one to a cap of 6.
            case CRITICAL -> {
                if (!maintenanceMode) {
                    setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
                }
            }
            case POOR -> {
                // Example for POOR: a radius of 3 becomes 2, while 1 stays. Nothing changes during
                // maintenance or with the dynamic radius disabled.
                if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    if (currentRadius > 1) {
                        configManager.setDynamicRadius(currentRadius - 1);
                        getLogger().fine(languageManager.getMessage("radius-reduced", Collections.singletonMap("radius", String.valueOf(currentRadius - 1))));
                    }
                }
            }
            case EXCELLENT -> {
                // In the same EXCELLENT report, leaving automatic maintenance takes priority over
                // growing the radius. The restored default radius grows only on a later report.
                if (maintenanceMode && autoMaintenanceActive) {
                    setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
                } else if (!maintenanceMode && configManager.isDynamicRadiusEnabled()) {
                    int currentRadius = configManager.getDynamicRadius();
                    // The cap of 6 is fixed here rather than read from config. For example, 5
                    // becomes 6 and 6 stays.
                    int maxRadius = 6;
                    if (currentRadius < maxRadius) {
                        configManager.setDynamicRadius(currentRadius + 1);
                        getLogger().fine(languageManager.getMessage("radius-increased", Collections.singletonMap("radius", String.valueOf(currentRadius + 1))));
                    }
                }
            }
        }
    }

    /**
     * Enters maintenance when either tick time or memory exceeds its threshold, but leaves only
     * when both are below, so one bad value keeps it on. With thresholds of 45 ms and 85 percent:
     * 60 ms and 50 percent enters, 40 ms and 90 percent stays, and 40 ms and 70 percent leaves. A
     * value exactly at its threshold neither enters nor leaves.
     */
    private void adjustSettingsBasedOnPerformance() {
        PerformanceMonitor.PerformanceData data = performanceMonitor.getCurrentPerformance();

        if (maintenanceMode) {
            // Manually enabled maintenance is never ended by this check.
            if (!autoMaintenanceActive) return;
            if (data.tickTime < configManager.getMaintenanceModeTickTimeThreshold() &&
                    data.memoryPercentage < configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(false, Bukkit.getConsoleSender(), true);
            }
        } else {
            if (data.tickTime > configManager.getMaintenanceModeTickTimeThreshold() ||
                    data.memoryPercentage > configManager.getMaintenanceModeMemoryThreshold()) {
                setMaintenanceMode(true, Bukkit.getConsoleSender(), true);
            }
        }
    }

    /**
     * A null world counts as blacklisted, so every caller skips it. Names are matched
     * case-insensitively against the configured list, which is scanned on each call, including
     * every chunk event and every chunk-crossing move.
     */
    @Override
    public boolean isWorldBlacklisted(World world) {
        if (world == null) {
            return true;
        }
        return configManager.getWorldBlacklist().stream().anyMatch(blacklisted -> blacklisted.equalsIgnoreCase(world.getName()));
    }

    // === Advanced Feature Integration ===

    private void setupEventListeners() {
        // Registers three counters that turn chunk events into metrics. PRE_LOAD events count as
        // cache misses and CACHE_HIT events as hits, which displayMetrics later reads back as a
        // hit rate.
        if (!advancedFeaturesEnabled) return;

        // Monitor cache performance
        eventManager.registerListener(ChunkEventManager.ChunkEventType.PRE_LOAD, event -> {
            metricsCollector.recordMetric("cache_misses", 1L);
        });

        eventManager.registerListener(ChunkEventManager.ChunkEventType.CACHE_HIT, event -> {
            metricsCollector.recordMetric("cache_hits", 1L);
        });

        // Monitor optimization performance
        eventManager.registerListener(ChunkEventManager.ChunkEventType.OPTIMIZATION_START, event -> {
            metricsCollector.recordMetric("optimization_runs", 1L);
        });
    }

    /**
     * MONITOR priority runs after the other handlers, so the destination read here is the final
     * one. The prefetch around it uses the fixed argument 3.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPlayerTeleport(org.bukkit.event.player.PlayerTeleportEvent event) {
        if (!advancedFeaturesEnabled) return;

        Player player = event.getPlayer();
        Location to = event.getTo();

        if (to != null && !isWorldBlacklisted(to.getWorld())) {
            // Prefetch the area around the teleport destination
            chunkPrefetcher.prefetchArea(to.getWorld(), to, 3);
        }
    }

    /**
     * Runs every 100 ticks. The manager reports memory as a fraction, so 0.42 becomes 42. Used
     * heap in MB uses integer division, so 1,610,612,736 bytes gives 1536. The long casts
     * truncate, so 49.9 ms is recorded as 49.
     */
    private void updateMetrics() {
        if (!advancedFeaturesEnabled) return;

        double tickTime = performanceMonitor.getAverageTickTime();
        double memoryUsage = memoryManager.getMemoryUsagePercentage() * 100;
        int loadedChunks = performanceMonitor.getTotalLoadedChunks();
        int onlinePlayers = Bukkit.getOnlinePlayers().size();

        // Calculate TPS from tick time
        double tps = 20.0;
        if (tickTime > 50.0) {
            // Same derivation as the status display, so the exported "tps" series matches what
            // /chunkstatus shows. Example: 100 ms gives 10.0.
            tps = 1000.0 / tickTime;
        }

        // Get memory in MB
        Runtime runtime = Runtime.getRuntime();
        long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        // Record time series points
        metricsCollector.recordTimeSeriesPoint("tps", tps);
        metricsCollector.recordTimeSeriesPoint("memory_mb", usedMemoryMB);
        metricsCollector.recordTimeSeriesPoint("loaded_chunks", loadedChunks);
        metricsCollector.recordTimeSeriesPoint("online_players", onlinePlayers);

        // Record regular metrics
        metricsCollector.recordMetric("tick_time", (long) tickTime);
        metricsCollector.recordMetric("memory_usage", (long) memoryUsage);
    }

    /**
     * With no argument, each allowed world is analyzed asynchronously and its report is posted to
     * the main thread as its own task. A "status" key in a world's result replaces the detailed
     * lines with that single message.
     */
    private void analyzeChunks(CommandSender sender, String[] args) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(ChatColor.RED + "Advanced features are disabled in config!");
            return;
        }

        if (args.length == 0) {
            // Analyze all worlds
            sender.sendMessage(ChatColor.AQUA + "Analyzing all worlds...");

            taskManager.runAsyncTask("analyze", () -> {
                for (World world : Bukkit.getWorlds()) {
                    if (!isWorldBlacklisted(world)) {
                        Map<String, Object> stats = chunkAnalyzer.getWorldStatistics(world);
                        Bukkit.getScheduler().runTask(this, () -> {
                            sender.sendMessage(ChatColor.YELLOW + "\n" + world.getName() + " Analysis:");
                            sender.sendMessage(ChatColor.GRAY + "────────────────");

                            if (stats.containsKey("status")) {
                                sender.sendMessage(ChatColor.RED + "  " + stats.get("status"));
                            } else {
                                // Complexity metrics
                                sender.sendMessage(ChatColor.WHITE + "  Total Chunks: " + stats.get("totalChunks"));
                                sender.sendMessage(ChatColor.WHITE + "  Avg Complexity: " + df.format(stats.get("averageComplexity")) +
                                        " | Avg Impact: " + df.format(stats.get("averagePerformanceImpact")) + "%");
                                sender.sendMessage(ChatColor.YELLOW + "  High Priority: " + stats.get("highPriorityChunks") +
                                        " | Extreme: " + stats.get("extremeComplexityChunks"));
                                sender.sendMessage(ChatColor.GREEN + "  Structure Chunks: " + stats.get("structureChunks") +
                                        " | Redstone: " + stats.get("redstoneChunks") + " | Farms: " + stats.get("farmChunks"));

                                // Entity metrics
                                sender.sendMessage(ChatColor.RED + "  Total Mobs: " + stats.get("totalMobs") +
                                        " (avg " + df.format(stats.get("averageMobsPerChunk")) + "/chunk)");
                                sender.sendMessage(ChatColor.GOLD + "  Tile Entities: " + stats.get("totalTileEntities") +
                                        " (avg " + df.format(stats.get("averageTileEntitiesPerChunk")) + "/chunk)");

                                // Memory usage
                                sender.sendMessage(ChatColor.AQUA + "  Memory Usage: " + stats.get("totalMemoryUsageMB") + " MB");
                            }
                        });
                    }
                }
            });
        } else {
            // Analyze specific world
            World world = Bukkit.getWorld(args[0]);
            // The target chunk is chosen on the calling thread before the async analysis starts. A
            // player standing in that world analyzes their own chunk; anyone else gets the chunk
            // holding block 0, 64, 0, which is chunk 0, 0.
            if (world != null) {
                // Get player location, when the player stands in that world
                Location loc = sender instanceof Player && ((Player) sender).getWorld() == world ?
                        ((Player) sender).getLocation() : new Location(world, 0, 64, 0);
                Chunk chunk = loc.getChunk();

                taskManager.runAsyncTask("analyze-chunk", () -> {
                    ChunkAnalyzer.ChunkAnalysisData data = chunkAnalyzer.analyzeChunkSync(chunk);

                    Bukkit.getScheduler().runTask(this, () -> {
                        sender.sendMessage(ChatColor.GREEN + "\nChunk Analysis [" + chunk.getX() + ", " + chunk.getZ() + "]");
                        sender.sendMessage(ChatColor.GRAY + "────────────────");

                        // Basic info
                        sender.sendMessage(ChatColor.WHITE + "Complexity: " + data.complexity +
                                " (" + data.getComplexityLevel() + ")");
                        sender.sendMessage(ChatColor.WHITE + "Priority: " + data.priority + "/100");
                        sender.sendMessage(ChatColor.WHITE + "Performance Impact: " +
                                df.format(data.performanceImpact) + "%");
                        sender.sendMessage(ChatColor.WHITE + "Memory Usage: " +
                                (data.estimatedMemoryUsage / 1024) + " KB");

                        // Entity info
                        sender.sendMessage(ChatColor.YELLOW + "Structures: " + data.hasPlayerStructures +
                                " | Redstone: " + data.hasRedstone + " | Farmland: " + data.hasFarmland);
                        sender.sendMessage(ChatColor.RED + "Mobs: " + data.mobCount +
                                " | Passive: " + data.passiveEntityCount +
                                " | Items: " + data.itemCount);
                        sender.sendMessage(ChatColor.GOLD + "Tile Entities: " + data.tileEntityCount);
                        sender.sendMessage(ChatColor.AQUA + "Entity Density: " +
                                df.format(data.entityDensity) + " per chunk");

                        // Block categories
                        if (!data.blockCategories.isEmpty()) {
                            sender.sendMessage(ChatColor.DARK_AQUA + "Block Categories: ");
                            data.blockCategories.forEach((category, count) -> {
                                sender.sendMessage(ChatColor.GRAY + "  " + category + ": " + count);
                            });
                        }
                    });
                });
            } else {
                sender.sendMessage(ChatColor.RED + "World not found: " + args[0]);
            }
        }
    }

    /**
     * Runs synchronously on the calling thread and prints four region counts for each allowed
     * world.
     */
    private void displayRegionInfo(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(ChatColor.RED + "Advanced features are disabled in config!");
            return;
        }

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Region Statistics" + ChatColor.GRAY + " ---");

        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                Map<String, Object> stats = regionOptimizer.getRegionStatistics(world);

                sender.sendMessage(ChatColor.YELLOW + world.getName() + ":");
                sender.sendMessage(ChatColor.WHITE + "  Total Regions: " + stats.get("totalRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Active Regions: " + stats.get("activeRegions"));
                sender.sendMessage(ChatColor.WHITE + "  Optimized Regions: " + stats.get("optimizedRegions"));
                sender.sendMessage(ChatColor.WHITE + "  High Activity: " + stats.get("highActivityRegions"));
            }
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Memory figures are whole megabytes truncated separately, so used is total minus free after
     * truncation. For example, 1536 used of 4096 max shows 37.5 percent.
     */
    private void displayMetrics(CommandSender sender) {
        if (!advancedFeaturesEnabled) {
            sender.sendMessage(ChatColor.RED + "Advanced features are disabled in config!");
            return;
        }

        Map<String, Object> metrics = metricsCollector.getCurrentMetrics();
        Map<String, Object> prefetchStats = chunkPrefetcher.getPrefetchStatistics();

        double tickTime = performanceMonitor.getAverageTickTime();
        double tps = 20.0;
        if (tickTime > 50.0) {
            tps = 1000.0 / tickTime;
        }

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long totalMemory = runtime.totalMemory() / (1024 * 1024);
        long freeMemory = runtime.freeMemory() / (1024 * 1024);
        long usedMemory = totalMemory - freeMemory;

        sender.sendMessage(ChatColor.GRAY + "--- " + ChatColor.AQUA + "Advanced Metrics" + ChatColor.GRAY + " ---");

        // Server Performance
        sender.sendMessage(ChatColor.YELLOW + "Server Performance:");
        ChatColor tpsColor = tps >= 19.0 ? ChatColor.GREEN :
                tps >= 17.0 ? ChatColor.YELLOW :
                        tps >= 15.0 ? ChatColor.GOLD : ChatColor.RED;
        sender.sendMessage(ChatColor.WHITE + "  TPS: " + tpsColor + df.format(tps) + "/20.0");
        sender.sendMessage(ChatColor.WHITE + "  Tick Time: " + df.format(tickTime) + "ms (target: 50ms)");
        sender.sendMessage(ChatColor.WHITE + "  Memory: " + usedMemory + "/" + maxMemory + " MB" +
                " (" + df.format(((double) usedMemory / maxMemory) * 100) + "%)");

        // Cache Statistics
        sender.sendMessage(ChatColor.YELLOW + "Cache Performance:");
        if (metrics.containsKey("cache_misses")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cacheHits = (Map<String, Object>) metrics.getOrDefault("cache_hits", Map.of("count", 0L));
            @SuppressWarnings("unchecked")
            Map<String, Object> cacheMisses = (Map<String, Object>) metrics.get("cache_misses");

            // A hit needs an earlier load, so "cache_misses" is recorded first and hits count 0
            // until the first one. "count" holds a boxed Long; otherwise the cast or unboxing throws.
            long hits = (long) cacheHits.get("count");
            long misses = (long) cacheMisses.get("count");
            // Example: 30 hits and 10 misses give 30 / 40 × 100 = 75 percent. With neither
            // recorded, the rate is 0 rather than a division by zero.
            double hitRate = hits + misses > 0 ? (double) hits / (hits + misses) * 100.0 : 0.0;

            sender.sendMessage(ChatColor.WHITE + "  Hits: " + hits + " | Misses: " + misses);
            sender.sendMessage(ChatColor.WHITE + "  Hit Rate: " + df.format(hitRate) + "%");
        } else {
            sender.sendMessage(ChatColor.GRAY + "  No cache data available yet");
        }

        // Prefetch Statistics
        sender.sendMessage(ChatColor.YELLOW + "Prefetch Statistics:");
        // The averageConfidence entry below must hold a boxed Double for the cast to succeed. It
        // is a fraction, so 0.42 is shown as 42 percent.
        sender.sendMessage(ChatColor.WHITE + "  Total Prefetched: " + prefetchStats.get("totalPrefetched"));
        sender.sendMessage(ChatColor.WHITE + "  Cache Size: " + prefetchStats.get("cacheSize"));
        sender.sendMessage(ChatColor.WHITE + "  Tracked Players: " + prefetchStats.get("trackedPlayers"));
        sender.sendMessage(ChatColor.WHITE + "  Avg Confidence: " +
                df.format((double) prefetchStats.get("averageConfidence") * 100) + "%");

        // Optimization Statistics
        if (metrics.containsKey("optimization_runs")) {
            // This section appears only once at least one optimization start event has been
            // counted.
            sender.sendMessage(ChatColor.YELLOW + "Optimization Stats:");
            @SuppressWarnings("unchecked")
            Map<String, Object> optRuns = (Map<String, Object>) metrics.get("optimization_runs");
            sender.sendMessage(ChatColor.WHITE + "  Total Runs: " + optRuns.get("count"));
        }

        sender.sendMessage(ChatColor.GRAY + "---------------------------");
    }

    /**
     * Non-admins get null, as do commands and argument positions without suggestions, which lets
     * Bukkit fall back to its default completion. The returned lists are not narrowed to what the
     * sender has typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("chunkmanager.admin")) {
            return null;
        }

        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("maintenance") && args.length == 1) {
            return Arrays.asList("on", "off", "auto", "status");
        }

        if (cmdName.equals("chunklang") && args.length == 1) {
            return new ArrayList<>(languageManager.getAvailableLanguages().keySet());
        }

        if (cmdName.equals("chunkanalyze") && args.length == 1) {
            return Bukkit.getWorlds().stream()
                    .map(World::getName)
                    .collect(Collectors.toList());
        }

        return null;
    }

    // === ChunkManagerAPI Implementation ===

    @Override
    public int getCurrentRadius() {
        // Returns the shared dynamic radius, not a player's effective radius; getPlayerRadius
        // gives that.
        return configManager.getDynamicRadius();
    }

    @Override
    public boolean isMaintenanceMode() {
        return maintenanceMode;
    }

    @Override
    public void setMaintenanceMode(boolean enabled) {
        // Uses the same path as the command, with autoMode false, so an API call that switches
        // maintenance off also turns automatic control off.
        setMaintenanceMode(enabled, Bukkit.getConsoleSender(), false);
    }

    @Override
    public void setPlayerRadius(Player player, int radius) {
        // Any value is stored without a range check. The override is ignored while memory is low
        // and forgotten when the player quits.
        playerRadiusOverrides.put(player.getUniqueId(), radius);
    }

    @Override
    public int getPlayerRadius(Player player) {
        return getEffectiveRadius(player);
    }

    @Override
    public CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world) {
        // Gathered on the main thread through the scheduler, since entity and chunk counts are only
        // read there. The future completes on a later tick.
        CompletableFuture<PerformanceMonitor.WorldStatistics> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(this, () -> future.complete(performanceMonitor.gatherWorldStatistics(world)));
        return future;
    }

    @Override
    public Map<String, String> getPerformanceInfo() {
        return performanceMonitor.getPerformanceInfo();
    }

    @Override
    public void forceChunkOptimization() {
        // Unlike the optimize command, this runs the unload synchronously on the caller's thread,
        // and it passes the argument 100.
        if (advancedFeaturesEnabled) eventManager.fireOptimizationStartEvent();
        for (World world : Bukkit.getWorlds()) {
            if (!isWorldBlacklisted(world)) {
                // Perform more aggressive unloading
                smartUnloader.performSmartUnload(world, 100);
            }
        }
    }

    @Override
    public void forceGarbageCollection() {
        memoryManager.forceGarbageCollection();
    }

    @Override
    public void reloadConfiguration() {
        // Unlike /chunkreload, this neither rebuilds the chunk cache nor restores a manually
        // controlled maintenance state.
        configManager.reload();
        languageManager.reloadLanguages();
    }

    @Override
    public int getLoadedChunksCount() {
        return performanceMonitor.getTotalLoadedChunks();
    }

    @Override
    public int getQueuedChunksCount() {
        return chunkCache.getQueueSize();
    }

    @Override
    public double getAverageTickTime() {
        return performanceMonitor.getAverageTickTime();
    }

    @Override
    public double getMemoryUsagePercentage() {
        // The manager reports a fraction, so 0.75 is returned as 75.0.
        return memoryManager.getMemoryUsagePercentage() * 100;
    }

    // === Accessors ===

    public ConfigurationManager getConfigManager() {
        return configManager;
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public ChunkCache getChunkCache() {
        return chunkCache;
    }

    /**
     * Tells other code whether automatic maintenance control is currently muted, which is when
     * monitorPerformance and handlePerformanceChange return without acting.
     */
    public boolean isManualOverride() {
        return manualOverride;
    }
}
