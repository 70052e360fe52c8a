// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit.scheduler;

import java.util.concurrent.Executor;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server thread. */
public class BukkitScheduler {
    private final Executor serverThread;

    public BukkitScheduler(Executor serverThread) { this.serverThread = serverThread; }

    public void runTask(JavaPlugin plugin, Runnable task) { serverThread.execute(task); }
}
