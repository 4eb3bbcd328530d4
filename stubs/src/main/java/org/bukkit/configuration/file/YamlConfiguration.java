// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Unreadable YAML is dropped silently; Bukkit logs it.
            if (new Yaml().load(in) instanceof Map<?, ?> m) config.root = section(m);
        } catch (Exception e) {
            // left empty
        }
        return config;
    }

    public YamlConfigurationOptions options() { return options; }
}
