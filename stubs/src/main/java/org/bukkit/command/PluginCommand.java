// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.command;

import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final JavaPlugin owner;
    private final String usage;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, String usage, JavaPlugin owner) {
        super(name);
        this.usage = usage == null ? "" : usage;
        this.owner = owner;
        this.executor = owner;
        this.completer = owner;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a false result sends the usage lines. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, no permission or enabled check is made, true is returned even on a false
        // result, and exceptions are logged, not rethrown as CommandException.
        try {
            if (!executor.onCommand(sender, this, label, args) && !usage.isEmpty()) {
                for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
            }
        } catch (Throwable t) {
            owner.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "': " + t, t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        TabCompleter c = completer;
        return c == null ? null : c.onTabComplete(sender, this, label, args);
    }
}
