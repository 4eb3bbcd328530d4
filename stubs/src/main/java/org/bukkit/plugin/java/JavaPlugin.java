// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private Server server;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private PluginDescriptionFile description;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server before onEnable. */
    public final void init(Server server, File dataFolder, ClassLoader loader, Logger logger, Map<String, PluginCommand> commands,
                           PluginDescriptionFile description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
        this.commands = commands;
        this.description = description;
    }

    /**
     * Only the flag changes here; Bukkit's setEnabled also calls onEnable or onDisable when the
     * state flips.
     */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    private InputStream resource(String name) throws IOException {
        URL url = loader instanceof URLClassLoader u ? u.findResource(name) : loader.getResource(name);
        return url == null ? null : url.openStream();
    }

    public synchronized FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public synchronized void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream in = resource("config.yml")) {
            if (in != null && new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) {
                m.forEach((k, v) -> c.addDefault(String.valueOf(k), v));
            }
        } catch (Exception e) {
            logger.warning("Cannot read the bundled config.yml: " + e);
        }
        config = c;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile() + ": " + e, e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = resource("config.yml")) {
            // A missing bundled config.yml is skipped silently, whereas Bukkit's saveResource
            // throws IllegalArgumentException for it.
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml: " + e, e);
        }
    }

    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }
    public boolean isEnabled() { return enabled; }
    public void onEnable() {}
    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
}
