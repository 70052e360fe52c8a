// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running server, as the plug-in uses it. */
public final class Bukkit {
    private static Server server;

    static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static void broadcastMessage(String message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        server.print("[Broadcast] " + message);
    }
}
