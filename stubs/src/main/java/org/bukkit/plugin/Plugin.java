// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
}
