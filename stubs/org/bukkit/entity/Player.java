// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** An online player: holds no permission, and prints what it is sent with its name before it. */
public class Player implements CommandSender {
    private final String name;
    private String listName;

    public Player(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }

    public String getPlayerListName() { return listName == null ? name : listName; }
    /** null gives the plain name back. */
    public void setPlayerListName(String listName) { this.listName = listName; }
}
