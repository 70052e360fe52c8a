/*
 * Reads the plugin's config file into fields, reloading it from disk on each load call, and
 * exposes them through accessors. A non-blank TIER_SYNC_API_KEY environment variable takes
 * precedence over the configured API key, and the list accessors hand out copies so callers cannot
 * alter the stored lists.
 */
package dev.alvinia.xtiersync;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config {
    private String baseUrl;
    private String apiKey;
    private List<String> testerIgns = new ArrayList<>();
    private List<String> gamemodes = new ArrayList<>();
    private boolean broadcastResults;
    private int maxEntries;
    private boolean tabPrefixEnabled;
    private List<String> kitGamemodeMap = new ArrayList<>();

    public Config(JavaPlugin plugin) {
        load(plugin);
    }

    public void load(JavaPlugin plugin) {
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();

        this.baseUrl = c.getString("api-base-url", "http://127.0.0.1:3001").trim().replaceAll("/+$", "");

        String configuredKey = c.getString("api-key", "").trim();
        String envKey = System.getenv("TIER_SYNC_API_KEY");
        // A blank environment value counts as unset and falls back to the configured key.
        this.apiKey = envKey != null && !envKey.isBlank() ? envKey.trim() : configuredKey;

        this.testerIgns = c.getStringList("tester-igns");
        this.gamemodes = c.getStringList("gamemodes");
        this.broadcastResults = c.getBoolean("broadcast-results", true);
        // Clamped to 1..1000, so 5000 becomes 1000 and 0 becomes 1.
        this.maxEntries = Math.max(1, Math.min(1000, c.getInt("max-entries", 100)));
        this.tabPrefixEnabled = c.getBoolean("tab-prefix.enabled", false);
        this.kitGamemodeMap = c.getStringList("tab-prefix.kit-gamemode-map");
    }

    public String baseUrl() { return baseUrl; }
    public String apiKey() { return apiKey; }
    public List<String> testerIgns() { return new ArrayList<>(testerIgns); }
    public List<String> gamemodes() { return new ArrayList<>(gamemodes); }
    public boolean broadcastResults() { return broadcastResults; }
    public int maxEntries() { return maxEntries; }
    public boolean tabPrefixEnabled() { return tabPrefixEnabled; }
    public List<String> kitGamemodeMap() { return new ArrayList<>(kitGamemodeMap); }
}
