// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
