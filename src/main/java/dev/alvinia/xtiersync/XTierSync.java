/*
 * Starts and reconfigures the plugin. onEnable writes the default config if it is missing, loads
 * Config and refuses to start without a usable API key. It then builds the ApiClient, wires
 * TierCommand to /tier, and registers a TabPrefixManager listener when the config enables it.
 * reloadRuntimeConfig repeats the same checks and rebuilds these objects at runtime, and the
 * accessors expose the current objects to TierCommand.
 */
package dev.alvinia.xtiersync;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class XTierSync extends JavaPlugin {
    private ApiClient api;
    private Config cfg;
    private TierCommand tierCommand;
    private TabPrefixManager tabPrefixManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        cfg = new Config(this);
        // The key must be non-blank and differ from the exact literal checked here; otherwise the
        // plugin disables itself and returns before any command or listener is set up.
        if (cfg.apiKey().isBlank() || cfg.apiKey().equals("CHANGE_ME_TIER_SYNC_API_KEY")) {
            getLogger().severe("XTierSync is not configured: set TIER_SYNC_API_KEY in the environment or api-key in config.yml. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        api = new ApiClient(cfg.baseUrl(), cfg.apiKey());
        tierCommand = new TierCommand(this);

        PluginCommand cmd = getCommand("tier");
        // getCommand gives null when tier is not declared in the plugin description, and then no
        // executor or completer is set.
        if (cmd != null) {
            cmd.setExecutor(tierCommand);
            cmd.setTabCompleter(tierCommand);
        }

        if (cfg.tabPrefixEnabled()) {
            tabPrefixManager = new TabPrefixManager(this, cfg.apiKey(), cfg.baseUrl());
            Bukkit.getPluginManager().registerEvents(tabPrefixManager, this);
            tabPrefixManager.refreshAll();
            getLogger().info("TabPrefix enabled — kit-gamemode map loaded");
        } else {
            getLogger().info("TabPrefix disabled (config) — no [LTC]/[HTC] tab tags.");
        }

        getLogger().info("XTierSync enabled — API: " + cfg.baseUrl());
    }

    /** Re-reads config and rebuilds the API client and tab prefix listener. */
    public void reloadRuntimeConfig() {
        // The old listener is unregistered and cleared before config is re-read. If the key check
        // then throws, no prefix manager is left, while api keeps its previous client.
        if (tabPrefixManager != null) {
            HandlerList.unregisterAll(tabPrefixManager);
            tabPrefixManager = null;
        }
        cfg.load(this);
        if (cfg.apiKey().isBlank() || cfg.apiKey().equals("CHANGE_ME_TIER_SYNC_API_KEY")) {
            throw new IllegalStateException("Missing TIER_SYNC_API_KEY/api-key");
        }
        api = new ApiClient(cfg.baseUrl(), cfg.apiKey());
        if (cfg.tabPrefixEnabled()) {
            tabPrefixManager = new TabPrefixManager(this, cfg.apiKey(), cfg.baseUrl());
            Bukkit.getPluginManager().registerEvents(tabPrefixManager, this);
            tabPrefixManager.refreshAll();
        }
    }

    @Override
    public void onDisable() {
        // Only the prefix listener is unregistered here; async requests already in flight are not
        // waited for.
        if (tabPrefixManager != null) HandlerList.unregisterAll(tabPrefixManager);
        getLogger().info("XTierSync disabled");
    }

    public ApiClient api() { return api; }
    public Config config() { return cfg; }
    public TierCommand tierCommand() { return tierCommand; }
    public TabPrefixManager tabPrefixManager() { return tabPrefixManager; }
}
