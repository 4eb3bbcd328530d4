// Stand-in for the Bukkit/Paper API (not the real one).
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
}
