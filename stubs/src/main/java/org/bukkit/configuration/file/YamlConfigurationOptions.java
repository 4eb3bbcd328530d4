// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    YamlConfigurationOptions() {}

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean copy) { this.copyDefaults = copy; return this; }
}
