/*
 * Reads the plugin's config file into fields and exposes them through getters. The constructor
 * writes the bundled default config if none exists, then calls reload. reload rereads the file and
 * overwrites every field, including a dynamic radius changed at runtime through setDynamicRadius.
 * The two save methods write one key to disk and leave the cached fields alone, so the new value
 * shows up only after the next reload.
 */
package cm.chunkManager.components;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigurationManager {
    private final JavaPlugin plugin;

    private int cacheExpirationTime;
    private int maxChunksToLoad;
    private int dynamicRadius; // Текущий радиус
    private int maxCacheSize;
    private boolean dynamicRadiusEnabled;
    private double highTickThreshold;
    private double highMemoryThreshold;
    private double lowTickThreshold;
    private double lowMemoryThreshold;
    private boolean maintenanceModeEnabled;
    private boolean autoMaintenanceEnabled;
    private int maintenanceModeRadius;
    private double maintenanceModeTickTimeThreshold;
    private double maintenanceModeMemoryThreshold;
    /**
     * Stays at the configured radius while setDynamicRadius changes dynamicRadius, so callers can
     * return to it.
     */
    private int defaultRadius;
    private List<String> worldBlacklist;
    private boolean broadcastMaintenanceChanges;
    private Level logLevel;

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // saveDefaultConfig leaves an existing file untouched.
        plugin.saveDefaultConfig();
        reload();
    }

    /**
     * reloadConfig rereads the file from disk, so changes made in memory through getConfig().set
     * but not saved are lost.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // General settings
        loadGeneralConfig(config);

        // Maintenance mode defaults
        loadMaintenanceConfig(config);

        // Dynamic radius settings
        loadDynamicRadiusConfig(config);
    }

    private void loadGeneralConfig(FileConfiguration config) {
        // Each default applies only when the key is missing from the file.
        cacheExpirationTime = config.getInt("cache-expiration-time", 30000);
        maxChunksToLoad = config.getInt("max-chunks-to-load", 5);
        dynamicRadius = config.getInt("chunk-loading-radius", 3);
        // Both radius fields start from the same configured value; a reload resets both.
        defaultRadius = dynamicRadius;
        maxCacheSize = config.getInt("max-cache-size", 100);
        // Bukkit returns an empty list when the key is missing.
        worldBlacklist = config.getStringList("world-blacklist");
        broadcastMaintenanceChanges = config.getBoolean("broadcast-maintenance-changes", false);

        String logLevelStr = config.getString("logging-level", "INFO");
        try {
            // Upper-casing with Locale.ROOT lets "warning" parse as WARNING on any system locale;
            // Level.parse also accepts numeric level strings.
            logLevel = Level.parse(logLevelStr.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            logLevel = Level.INFO;
            plugin.getLogger().warning("Invalid logging-level in config. Using INFO.");
        }

        // The level applies to every message from the plugin's logger; an invalid-level warning
        // above is logged under the previous level.
        plugin.getLogger().setLevel(logLevel);
    }

    private void loadMaintenanceConfig(FileConfiguration config) {
        maintenanceModeEnabled = config.getBoolean("maintenance.enabled", false);
        // Auto maintenance is on unless the file turns it off.
        autoMaintenanceEnabled = config.getBoolean("maintenance.auto-maintenance", true);
        maintenanceModeRadius = config.getInt("maintenance.radius", 2);
        maintenanceModeTickTimeThreshold = config.getDouble("maintenance.tick-time-threshold", 70.0);
        maintenanceModeMemoryThreshold = config.getDouble("maintenance.memory-threshold", 80.0);
    }

    private void loadDynamicRadiusConfig(FileConfiguration config) {
        dynamicRadiusEnabled = config.getBoolean("dynamic-radius.enabled", true);
        highTickThreshold = config.getDouble("dynamic-radius.high-tick-threshold", 50.0);
        highMemoryThreshold = config.getDouble("dynamic-radius.high-memory-threshold", 75.0);
        lowTickThreshold = config.getDouble("dynamic-radius.low-tick-threshold", 40.0);
        lowMemoryThreshold = config.getDouble("dynamic-radius.low-memory-threshold", 60.0);
    }

    /**
     * Writes the file only; isMaintenanceModeEnabled keeps the old value until reload runs.
     */
    public void saveMaintenanceMode(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.enabled", enabled);
        plugin.saveConfig();
    }

    /**
     * This writes the file; reload reads the key back into isAutoMaintenanceEnabled.
     */
    public void saveAutoMaintenance(boolean enabled) {
        FileConfiguration config = plugin.getConfig();
        config.set("maintenance.auto-maintenance", enabled);
        plugin.saveConfig();
    }

    public int getCacheExpirationTime() {
        return cacheExpirationTime;
    }

    public int getMaxChunksToLoad() {
        return maxChunksToLoad;
    }

    public int getDynamicRadius() {
        return dynamicRadius;
    }

    /**
     * Kept in memory only; reload replaces it with chunk-loading-radius.
     */
    public void setDynamicRadius(int radius) {
        this.dynamicRadius = radius;
    }

    public int getMaxCacheSize() {
        return maxCacheSize;
    }

    public boolean isDynamicRadiusEnabled() {
        return dynamicRadiusEnabled;
    }

    public double getHighTickThreshold() {
        return highTickThreshold;
    }

    public double getHighMemoryThreshold() {
        return highMemoryThreshold;
    }

    public double getLowTickThreshold() {
        return lowTickThreshold;
    }

    public double getLowMemoryThreshold() {
        return lowMemoryThreshold;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isAutoMaintenanceEnabled() {
        return autoMaintenanceEnabled;
    }

    public int getMaintenanceModeRadius() {
        return maintenanceModeRadius;
    }

    public double getMaintenanceModeTickTimeThreshold() {
        return maintenanceModeTickTimeThreshold;
    }

    public double getMaintenanceModeMemoryThreshold() {
        return maintenanceModeMemoryThreshold;
    }

    public int getDefaultRadius() {
        return defaultRadius;
    }

    public List<String> getWorldBlacklist() {
        // The list is returned as it is, not copied, so changes made by the caller change this
        // field.
        return worldBlacklist;
    }

    public boolean shouldBroadcastMaintenanceChanges() {
        return broadcastMaintenanceChanges;
    }
}
