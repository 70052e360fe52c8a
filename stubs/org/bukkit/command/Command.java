// Stand-in for the Bukkit API, not Bukkit's code: only what XTierSync calls, so the plug-in builds and runs here.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
