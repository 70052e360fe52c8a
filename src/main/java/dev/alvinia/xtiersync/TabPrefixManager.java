/*
 * Shows each player's tier for the gamemode of their current fight as a prefix in the tab list.
 * Tiers are fetched per player from the HTTP API and cached in maps keyed by the upper-cased name.
 * A fight start maps the kit name to a gamemode, then applies a cached tier or fetches one and
 * applies it later. Fight end and tier clears restore the list name saved before the first prefix,
 * and tab-list changes requested off the main thread are re-queued onto it.
 */
package dev.alvinia.xtiersync;

import dev.alvinia.libs.org.json.JSONArray;
import dev.alvinia.libs.org.json.JSONObject;

import ga.strikepractice.battlekit.BattleKit;
import ga.strikepractice.events.FightEndEvent;
import ga.strikepractice.events.FightStartEvent;
import ga.strikepractice.fights.Fight;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class TabPrefixManager implements Listener {
    /**
     * Keyed by the first two characters of an upper-cased tier; any other start falls back to a
     * default colour in getPrefix.
     */
    private static final Map<String, String> TIER_COLORS = Map.of(
        "HT", "§6",
        "LT", "§6"
    );

    private static final Map<String, String> TIER_LABELS = Map.of(
        "HT", "HT",
        "LT", "LT"
    );

    private final XTierSync plugin;
    private final String apiKey;
    private final String baseUrl;
    /**
     * Upper-cased player name to a map of upper-cased gamemode to upper-cased tier, filled by
     * fetches and onTierChanged and dropped on join and quit.
     */
    private final Map<String, Map<String, String>> tierCache = new ConcurrentHashMap<>();
    /**
     * Gamemode of the fight a player is in, checked before a late fetch result or tier change
     * touches the tab list.
     */
    private final Map<String, String> currentGamemode = new ConcurrentHashMap<>();
    /**
     * List name held before the first prefix, restored and removed by clearTabName.
     */
    private final Map<String, String> originalListName = new ConcurrentHashMap<>();
    private final Map<String, String> kitGamemodeMap = new ConcurrentHashMap<>();
    /**
     * One pending request per upper-cased name, so concurrent callers share a single fetch until
     * its future completes and the entry is removed.
     */
    private final Map<String, CompletableFuture<Map<String, String>>> fetchInFlight = new ConcurrentHashMap<>();
    private final HttpClient httpClient;

    public TabPrefixManager(XTierSync plugin, String apiKey, String baseUrl) {
        this.plugin = plugin;
        this.apiKey = apiKey;
        this.baseUrl = baseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

        loadKitMap();
    }

    private void loadKitMap() {
        kitGamemodeMap.clear();
        List<String> mappings = plugin.getConfig().getStringList("tab-prefix.kit-gamemode-map");
        for (String entry : mappings) {
            // Each entry is "kit:GAMEMODE", split at the first colon only, and entries without a
            // colon are skipped; " Diamond SMP : diasmp " is stored as "diamond smp" -> "DIASMP".
            String[] parts = entry.split(":", 2);
            if (parts.length == 2) {
                kitGamemodeMap.put(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim().toUpperCase(Locale.ROOT));
            }
        }

        // The built-in mapping applies only when the config yields no usable entry, so any
        // configured list replaces it entirely.
        if (kitGamemodeMap.isEmpty()) {
            kitGamemodeMap.put("smp", "SMP");
            kitGamemodeMap.put("diasmp", "DIASMP");
            kitGamemodeMap.put("sword", "SWORD");
            kitGamemodeMap.put("axe", "AXE");
            kitGamemodeMap.put("mace", "MACE");
            kitGamemodeMap.put("spearmace", "SPEARMACE");
            kitGamemodeMap.put("pot", "POT");
            kitGamemodeMap.put("netpot", "NETPOT");
            kitGamemodeMap.put("diapot", "DIAPOT");
            kitGamemodeMap.put("uhc", "UHC");
            kitGamemodeMap.put("vanilla", "VANILLA");
        }

        plugin.getLogger().info("TabPrefix kit map: " + kitGamemodeMap);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String ign = player.getName().toUpperCase(Locale.ROOT);
        // A new session drops state left under this name, saves the current list name and
        // prefetches so a later fight may find the tiers cached.
        currentGamemode.remove(ign);
        tierCache.remove(ign);
        originalListName.put(ign, player.getPlayerListName() != null ? player.getPlayerListName() : player.getName());
        fetchPlayerTiers(player.getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        String ign = event.getPlayer().getName().toUpperCase(Locale.ROOT);
        // A fetch still running when the player leaves can write tierCache after this.
        currentGamemode.remove(ign);
        tierCache.remove(ign);
        originalListName.remove(ign);
    }

    @EventHandler
    public void onFightStart(FightStartEvent event) {
        Fight fight = event.getFight();
        BattleKit kit = fight.getKit();
        // Fights without a kit or kit name, or whose kit maps to no gamemode, leave the tab list
        // untouched.
        if (kit == null) return;
        String kitName = kit.getName();
        if (kitName == null) return;

        String gamemode = resolveGamemode(kitName);
        if (gamemode == null) {
            plugin.getLogger().info("[TabPrefix] No gamemode mapping for kit: " + kitName);
            return;
        }

        List<Player> players = fight.getPlayersInFight();
        for (Player p : players) {
            String ign = p.getName().toUpperCase(Locale.ROOT);
            // Recorded before any fetch so the async callback below can check the player is still
            // in this gamemode.
            currentGamemode.put(ign, gamemode);

            Map<String, String> tiers = tierCache.get(ign);
            if (tiers != null) {
                String tier = tiers.get(gamemode);
                // A cached map lacking this gamemode means no tier, so nothing is shown and no
                // fetch is made.
                if (tier != null) setTabName(p, tier);
            } else {
                fetchPlayerTiers(p.getName()).thenAccept(map -> {
                    String tier = map.get(gamemode);
                    // The fetch completes on another thread, so the prefix is applied only if the
                    // player is still online and has not left or switched gamemode since.
                    if (tier != null && Bukkit.getPlayerExact(p.getName()) != null && gamemode.equals(currentGamemode.get(ign))) {
                        setTabName(p, tier);
                    }
                });
            }
        }
    }

    @EventHandler
    public void onFightEnd(FightEndEvent event) {
        Fight fight = event.getFight();
        List<Player> players = fight.getPlayersInFight();
        for (Player p : players) {
            String ign = p.getName().toUpperCase(Locale.ROOT);
            // Each fighter's list name goes back to the saved original, whether or not a prefix
            // was set.
            currentGamemode.remove(ign);
            clearTabName(p);
        }
    }

    /**
     * A non-blank tier is cached and a null or blank one removes the cached entry; the tab list
     * changes only for an online player whose current fight uses that gamemode.
     */
    public void onTierChanged(String ign, String gamemode, String tier) {
        String key = ign.toUpperCase(Locale.ROOT);
        String gm = gamemode.toUpperCase(Locale.ROOT);

        if (tier != null && !tier.isBlank()) {
            tierCache.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(gm, tier.toUpperCase(Locale.ROOT));
        } else {
            Map<String, String> cached = tierCache.get(key);
            if (cached != null) cached.remove(gm);
        }

        Player player = Bukkit.getPlayerExact(ign);
        if (player != null) {
            String current = currentGamemode.get(key);
            if (gm.equals(current)) {
                if (tier != null && !tier.isEmpty()) {
                    setTabName(player, tier);
                } else {
                    clearTabName(player);
                }
            }
        }
    }

    /**
     * Runs the request on the common fork-join pool; any non-2xx status, an "ok" flag that is
     * missing or false, a missing "tiers" array or any exception yields an empty map and leaves
     * the cache unchanged.
     */
    public CompletableFuture<Map<String, String>> fetchPlayerTiers(String ign) {
        String key = ign.toUpperCase(Locale.ROOT);
        return fetchInFlight.computeIfAbsent(key, k -> CompletableFuture.<Map<String, String>>supplyAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/api/tier/" + URLEncoder.encode(ign, StandardCharsets.UTF_8).replace("+", "%20")))
                    .timeout(Duration.ofSeconds(5))
                    .header("x-api-key", apiKey)
                    .GET()
                    .build();

                HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                    return Map.of();
                }

                JSONObject json = new JSONObject(resp.body());
                if (!json.optBoolean("ok", false)) {
                    return Map.of();
                }

                JSONArray tiers = json.optJSONArray("tiers");
                if (tiers == null) {
                    return Map.of();
                }

                Map<String, String> map = new ConcurrentHashMap<>();
                for (int i = 0; i < tiers.length(); i++) {
                    JSONObject t = tiers.getJSONObject(i);
                    String gm = t.optString("gamemode", "").toUpperCase(Locale.ROOT);
                    String tier = t.optString("tier", "").toUpperCase(Locale.ROOT);
                    // Entries missing either field are skipped, and a later entry for the same
                    // gamemode overwrites an earlier one.
                    if (!gm.isEmpty() && !tier.isEmpty()) {
                        map.put(gm, tier);
                    }
                }

                // The cache gets its own copy, so onTierChanged edits never reach the map handed
                // to callers.
                tierCache.put(key, new ConcurrentHashMap<>(map));
                return map;
            } catch (Exception e) {
                plugin.getLogger().warning("[TabPrefix] Failed to fetch tiers for " + ign + ": " + e.getMessage());
                return Map.of();
            }
        }).whenComplete((map, error) -> fetchInFlight.remove(key)));
    }

    /**
     * An exact match on the lower-cased kit name wins. Otherwise the longest key contained in the
     * name is used, so "diasmp" wins over "smp" in a kit name containing both.
     */
    private String resolveGamemode(String kitName) {
        String lower = kitName.toLowerCase(Locale.ROOT);

        // Returns null when neither an exact nor a contained key matches.
        String gm = kitGamemodeMap.get(lower);
        if (gm != null) return gm;

        String longest = null;
        for (Map.Entry<String, String> entry : kitGamemodeMap.entrySet()) {
            // Keys of equal length keep whichever the map iterates first.
            if (lower.contains(entry.getKey()) && (longest == null || entry.getKey().length() > longest.length())) {
                longest = entry.getKey();
                gm = entry.getValue();
            }
        }

        return gm;
    }

    private String getPrefix(String tier) {
        String t = tier.toUpperCase(Locale.ROOT);
        // Tiers shorter than three characters are shown whole in the default colour, e.g. "X"
        // gives "§f[X] §r".
        if (t.length() < 3) return "§f[" + t + "] §r";

        // Otherwise the first two characters pick colour and label and the rest is the level, so
        // "ht3" becomes "HT3" and yields the HT colour plus "[HT3] §r".
        String type = t.substring(0, 2);
        String color = TIER_COLORS.getOrDefault(type, "§f");
        String label = TIER_LABELS.getOrDefault(type, type);
        String level = t.substring(2);

        return color + "[" + label + level + "] §r";
    }

    private void setTabName(Player player, String tier) {
        // List names are changed only on the main thread; calls from fetch callbacks re-run this
        // method there.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> setTabName(player, tier));
            return;
        }

        String ign = player.getName().toUpperCase(Locale.ROOT);
        // Only the first prefix saves the list name, so a later tier never records a prefixed name
        // as the original.
        if (!originalListName.containsKey(ign)) {
            originalListName.put(ign, player.getPlayerListName() != null ? player.getPlayerListName() : player.getName());
        }

        String prefix = getPrefix(tier);
        String displayName = prefix + player.getName();
        player.setPlayerListName(displayName);
    }

    private void clearTabName(Player player) {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> clearTabName(player));
            return;
        }

        String ign = player.getName().toUpperCase(Locale.ROOT);
        // Removing the saved name lets the next setTabName capture the list name afresh.
        player.setPlayerListName(originalListName.remove(ign));
    }

    /**
     * Re-fetches every online player's tiers into the cache; tab names already shown are not
     * updated here.
     */
    public void refreshAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            fetchPlayerTiers(p.getName());
        }
    }
}
