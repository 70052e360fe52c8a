// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
