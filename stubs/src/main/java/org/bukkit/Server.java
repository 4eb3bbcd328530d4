// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    boolean isPrimaryThread();
    int broadcastMessage(String message);
    List<World> getWorlds();
    World getWorld(String name);
    ConsoleCommandSender getConsoleSender();
    boolean getOnlineMode();
    String getVersion();
    String getName();
}
