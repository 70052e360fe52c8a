/*
 * Handles the /tier command and its /settier shortcut. onCommand picks a subcommand from args[0],
 * puts write actions behind requireTester or requireManage, and hands each one to a private
 * handler. Handlers that call the tier API check their arguments on the calling thread, then make
 * the HTTP call through async on a CompletableFuture worker. Every reply goes through sendMessage
 * or broadcast, which move back to the server thread when needed. A successful write posts a JSON
 * body with an action field to /api/tier, then tells the plugin's TabPrefixManager, if one exists,
 * about the new or cleared tier. onTabComplete offers subcommands, online names, TIERS and
 * configured gamemodes by argument position.
 */
package dev.alvinia.xtiersync;

import dev.alvinia.libs.org.json.JSONArray;
import dev.alvinia.libs.org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TierCommand implements CommandExecutor, TabCompleter {
    private final XTierSync plugin;
    /**
     * Used both for first-argument tab completion and for the command count printed by help, so
     * adding a name here changes both; dispatch in onCommand is a separate switch and must be
     * updated on its own.
     */
    private static final String[] SUBCOMMANDS = {
            "pass", "fail", "set", "remove", "reset", "info", "history",
            "leaderboard", "top", "modes", "look", "sync", "check",
            "broadcast", "reload", "version", "help"
    };
    /** Offered by tab completion wherever a tier goes. */
    private static final List<String> TIERS = List.of("HT1","HT2","HT3","HT4","HT5","LT1","LT2","LT3","LT4","LT5");

    public TierCommand(XTierSync plugin) { this.plugin = plugin; }

    /**
     * A sender counts as a tester either through the xtiersync.tester permission or, for players
     * only, by having their name in config().testerIgns(); console and other non-player senders
     * need the permission.
     */
    private boolean isTester(CommandSender sender) {
        if (sender.hasPermission("xtiersync.tester")) return true;
        if (sender instanceof Player p && plugin.config().testerIgns().contains(p.getName())) return true;
        return false;
    }

    /**
     * The settier label is checked first because under that label the arguments begin with the
     * player name rather than a subcommand. Every branch returns true, so Bukkit never prints the
     * command's usage text, and an unknown or missing subcommand falls through to help. Lookups,
     * version and help run for any sender.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // /settier <player> <tier> [gamemode]  -- quick alias (tester only)
        if (label.equalsIgnoreCase("settier")) {
            return requireTester(sender, () -> setShort(sender, args));
        }

        if (args.length == 0) return help(sender);
        String sub = args[0].toLowerCase(Locale.ROOT);

        return switch (sub) {
            case "pass"       -> requireTester(sender, () -> pass(sender, args));
            case "fail"       -> requireTester(sender, () -> fail(sender, args));
            case "set"        -> requireTester(sender, () -> set(sender, args));
            case "remove"     -> requireTester(sender, () -> remove(sender, args));
            case "reset"      -> requireTester(sender, () -> reset(sender, args));
            case "broadcast"  -> requireManage(sender, () -> broadcast(sender, args));
            case "reload"     -> requireManage(sender, () -> reload(sender));
            case "info"       -> { info(sender, args); yield true; }
            case "history"    -> { history(sender, args); yield true; }
            case "leaderboard"-> { leaderboard(sender, args); yield true; }
            case "top"        -> { top(sender, args); yield true; }
            case "modes"      -> { modes(sender); yield true; }
            case "look"       -> { look(sender, args); yield true; }
            case "sync"       -> { sync(sender, args); yield true; }
            case "check"      -> { check(sender, args); yield true; }
            case "version"    -> version(sender);
            case "help"       -> help(sender);
            default           -> help(sender);
        };
    }

    /**
     * Runs the action only for testers; a denied sender still gets true back, so the denial
     * message is their only feedback.
     */
    private boolean requireTester(CommandSender sender, Runnable action) {
        if (!isTester(sender)) {
            sendMessage(sender,color("&cYou are not a tier tester."));
            return true;
        }
        action.run();
        return true;
    }

    /**
     * Broadcast and reload accept either the xtiersync.manage permission or tester status, so
     * every tester can also run them.
     */
    private boolean requireManage(CommandSender sender, Runnable action) {
        if (!sender.hasPermission("xtiersync.manage") && !isTester(sender)) {
            sendMessage(sender,color("&cYou need xtiersync.manage to run this."));
            return true;
        }
        action.run();
        return true;
    }

    /** /tier pass <player> <tier> [gamemode] */
    private void pass(CommandSender sender, String[] args) {
        // Needs a player and a tier; the gamemode defaults to UHC when there is no fourth
        // argument. The tier is upper-cased so that hT1 and HT1 reach the API the same way.
        if (args.length < 3) {
            sendMessage(sender,color("&cUsage: /tier pass <player> <tier> [gamemode]"));
            return;
        }
        String ign = args[1];
        String tier = args[2].toUpperCase(Locale.ROOT);
        String gamemode = args.length > 3 ? args[3] : "UHC";

        // The body of this lambda runs off the server thread. A response without ok set to true
        // reports the server's error text, or the fallback text, and skips both the broadcast and
        // the prefix update.
        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("gamemode", gamemode)
                    .put("tier", tier)
                    .put("action", "pass")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Failed to record pass.")));
                return;
            }
            String msg = res.optString("message", "Player passed.");
            // Sent only when broadcastResults is on in config, and it is queued before the
            // sender's own confirmation.
            broadcastResult("&a✅ " + ign + " &7passed &b" + gamemode + " &7→ &a" + tier);
            sendMessage(sender,color(msg));
            notifyTabPrefix(ign, gamemode, tier);
        });
    }

    /** /tier fail <player> [gamemode] */
    private void fail(CommandSender sender, String[] args) {
        // Fail sends no tier field, and afterwards the tab prefix for that gamemode is notified
        // with a null tier.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier fail <player> [gamemode]"));
            return;
        }
        String ign = args[1];
        String gamemode = args.length > 2 ? args[2] : "UHC";

        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("gamemode", gamemode)
                    .put("action", "fail")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Failed to record fail.")));
                return;
            }
            String msg = res.optString("message", "Player failed.");
            broadcastResult("&c❌ " + ign + " &7failed &b" + gamemode);
            sendMessage(sender,color(msg));
            notifyTabPrefix(ign, gamemode, null);
        });
    }

    /** /tier set <player> <gamemode> <tier> */
    private void set(CommandSender sender, String[] args) {
        // Unlike pass, set takes the gamemode before the tier and has no default, so all three
        // arguments are required.
        if (args.length < 4) {
            sendMessage(sender,color("&cUsage: /tier set <player> <gamemode> <tier>"));
            return;
        }
        String ign = args[1];
        String gamemode = args[2];
        String tier = args[3].toUpperCase(Locale.ROOT);

        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("gamemode", gamemode)
                    .put("tier", tier)
                    .put("action", "set")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            // reportResult messages the sender and returns whether ok was true, so the prefix
            // changes only after a confirmed write.
            if (reportResult(sender, res, "Tier set.")) {
                notifyTabPrefix(ign, gamemode, tier);
            }
        });
    }

    /** Quick alias for tester: /settier <player> <tier> [gamemode] */
    private void setShort(CommandSender sender, String[] args) {
        // Arguments start at index 0 because the settier label carries no subcommand; for example
        // /settier <name> lt3 becomes that ign, tier LT3 and gamemode UHC, sent with action set.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /settier <player> <tier> [gamemode]"));
            return;
        }
        String ign = args[0];
        String tier = args[1].toUpperCase(Locale.ROOT);
        String gamemode = args.length > 2 ? args[2] : "UHC";

        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("gamemode", gamemode)
                    .put("tier", tier)
                    .put("action", "set")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            if (reportResult(sender, res, "Tier set.")) {
                notifyTabPrefix(ign, gamemode, tier);
            }
        });
    }

    /** /tier remove <player> <gamemode> */
    private void remove(CommandSender sender, String[] args) {
        // The gamemode is required here; the request carries no tier, and on success only that one
        // gamemode's prefix is notified with null.
        if (args.length < 3) {
            sendMessage(sender,color("&cUsage: /tier remove <player> <gamemode>"));
            return;
        }
        String ign = args[1];
        String gamemode = args[2];

        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("gamemode", gamemode)
                    .put("action", "remove")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            if (reportResult(sender, res, "Tier removed.")) {
                notifyTabPrefix(ign, gamemode, null);
            }
        });
    }

    /** /tier reset <player> */
    private void reset(CommandSender sender, String[] args) {
        // Only the player name is sent, so the API decides what reset covers, while the local
        // prefix loop walks config().gamemodes() rather than anything returned by the API.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier reset <player>"));
            return;
        }
        String ign = args[1];

        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", ign)
                    .put("action", "reset")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            // Reset touches every gamemode, so the tab prefix of each configured gamemode is dropped.
            if (reportResult(sender, res, "Tiers reset.")) {
                for (String gm : plugin.config().gamemodes()) notifyTabPrefix(ign, gm, null);
            }
        });
    }

    /** /tier info <player> */
    private void info(CommandSender sender, String[] args) {
        // Fetches the player record by URL-encoded name and reads a player object plus a tiers
        // array of gamemode and tier pairs. The header prints before the empty check, so a player
        // with no tiers still shows name and region.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier info <player>"));
            return;
        }
        String ign = args[1];

        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/tier/" + enc(ign));
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Player not found.")));
                return;
            }
            JSONObject player = res.optJSONObject("player");
            JSONArray tiers = res.optJSONArray("tiers");
            sendMessage(sender,color("&b&l" + player.optString("ign", ign) + " &7(&e" + player.optString("region", "?") + "&7)"));
            if (tiers == null || tiers.isEmpty()) {
                sendMessage(sender,color("&7No tiers earned yet."));
                return;
            }
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject t = tiers.getJSONObject(i);
                sendMessage(sender,color("  &6" + t.optString("gamemode") + " &8→ &f" + t.optString("tier")));
            }
        });
    }

    /** /tier history <player> */
    private void history(CommandSender sender, String[] args) {
        // Uses the same lookup with history=1. At most the first ten entries print, in the order
        // the API returns them, and an entry without old_tier shows a dash.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier history <player>"));
            return;
        }
        String ign = args[1];

        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/tier/" + enc(ign) + "?history=1");
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Player not found.")));
                return;
            }
            JSONArray hist = res.optJSONArray("history");
            if (hist == null || hist.isEmpty()) {
                sendMessage(sender,color("&7No tier history for &b" + ign + "&7."));
                return;
            }
            sendMessage(sender,color("&b&lHistory: " + ign));
            for (int i = 0; i < Math.min(hist.length(), 10); i++) {
                JSONObject h = hist.getJSONObject(i);
                String oldT = h.optString("old_tier", "—");
                sendMessage(sender,color("  &6" + h.optString("gamemode") + "&8: " + oldT + " &8→ &f" + h.optString("new_tier")));
            }
        });
    }

    /** /tier leaderboard [gamemode] */
    private void leaderboard(CommandSender sender, String[] args) {
        // Asks for config maxEntries rows but prints no more than ten of them, numbered from 1 in
        // response order. The ok field is not read here, so an error reply without rows shows the
        // same text as an empty board.
        String gamemode = args.length > 1 ? args[1] : "UHC";
        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/leaderboard?gamemode=" + enc(gamemode) + "&limit=" + plugin.config().maxEntries());
            JSONArray rows = res.optJSONArray("rows");
            if (rows == null || rows.isEmpty()) {
                sendMessage(sender,color("&7No ranked players for &b" + gamemode + "&7 yet."));
                return;
            }
            sendMessage(sender,color("&b&lTop — " + gamemode.toUpperCase(Locale.ROOT)));
            for (int i = 0; i < Math.min(rows.length(), 10); i++) {
                JSONObject r = rows.getJSONObject(i);
                sendMessage(sender,color("  &e#" + (i + 1) + " &f" + r.optString("ign") + " &8— &6" + r.optString("tier")));
            }
        });
    }

    /** /tier top <gamemode> <number> */
    private void top(CommandSender sender, String[] args) {
        // The count is clamped into 1..maxEntries: with maxEntries 50, a count of 0 requests 1 and
        // a count of 500 requests 50. Without a count, 10 is requested directly without the clamp.
        // Unlike leaderboard, every returned row is printed.
        String gamemode = args.length > 1 ? args[1] : "UHC";
        int limit = args.length > 2 ? clampInt(args[2], 1, plugin.config().maxEntries()) : 10;
        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/leaderboard?gamemode=" + enc(gamemode) + "&limit=" + limit);
            JSONArray rows = res.optJSONArray("rows");
            if (rows == null || rows.isEmpty()) {
                sendMessage(sender,color("&7No ranked players for &b" + gamemode + "&7 yet."));
                return;
            }
            sendMessage(sender,color("&b&lTop " + limit + " — " + gamemode.toUpperCase(Locale.ROOT)));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                sendMessage(sender,color("  &e#" + (i + 1) + " &f" + r.optString("ign") + " &8— &6" + r.optString("tier")));
            }
        });
    }

    /** /tier modes */
    private void modes(CommandSender sender) {
        // Reads only local config, so it runs on the calling thread without any API call.
        List<String> modes = plugin.config().gamemodes();
        sendMessage(sender,color("&b&lGamemodes:&7 " + String.join(", ", modes)));
    }

    /** /tier look <ign> [gamemode] */
    private void look(CommandSender sender, String[] args) {
        // With a gamemode, the API is asked for that mode and the first tier entry is shown on one
        // line. Without a gamemode, or when no tier comes back, it falls back to info, which makes
        // its own request on another async task.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier look <player> [gamemode]"));
            return;
        }
        String gamemode = args.length > 2 ? args[2] : null;
        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/tier/" + enc(args[1]) + (gamemode != null ? "?gamemode=" + enc(gamemode) : ""));
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Player not found.")));
                return;
            }
            JSONObject player = res.optJSONObject("player");
            JSONArray tiers = res.optJSONArray("tiers");
            if (gamemode != null && tiers != null && tiers.length() > 0) {
                sendMessage(sender,color("&b" + player.optString("ign") + " &7(" + gamemode + "&7) &8→ &f" + tiers.getJSONObject(0).optString("tier")));
            } else {
                // A new args array is built because info reads the player name from index 1.
                info(sender, new String[]{"info", args[1]});
            }
        });
    }

    /** /tier sync <ign>  — re-push tier to Discord + website */
    private void sync(CommandSender sender, String[] args) {
        // Posts action sync with only the player name and relays the API reply; no tab prefix is
        // touched.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier sync <player>"));
            return;
        }
        async(sender, () -> {
            JSONObject body = new JSONObject()
                    .put("ign", args[1])
                    .put("action", "sync")
                    .put("setBy", sender.getName());
            JSONObject res = plugin.api().post("/api/tier", body);
            reportResult(sender, res, "Sync requested.");
        });
    }

    /** /tier check <ign>  — tier count */
    private void check(CommandSender sender, String[] args) {
        // Uses the info endpoint and counts the entries in the tiers array, counting a missing
        // array as 0.
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier check <player>"));
            return;
        }
        async(sender, () -> {
            JSONObject res = plugin.api().get("/api/tier/" + enc(args[1]));
            if (!res.optBoolean("ok", false)) {
                sendMessage(sender,color("&c" + res.optString("error", "Player not found.")));
                return;
            }
            JSONArray tiers = res.optJSONArray("tiers");
            int count = tiers == null ? 0 : tiers.length();
            sendMessage(sender,color("&b" + args[1] + " &7has &a" + count + "&7 tier(s)."));
        });
    }

    /** /tier broadcast <message> */
    private void broadcast(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender,color("&cUsage: /tier broadcast <message>"));
            return;
        }
        // All words after the subcommand are joined with single spaces. Because color runs over
        // the whole line, & codes typed in the message also take effect.
        String msg = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Calls broadcast directly rather than broadcastResult, so it is sent whatever the
        // broadcastResults setting is.
        broadcast(color("&b&l[XTierSync] &7" + msg));
        sendMessage(sender,color("&aBroadcast sent."));
    }

    /** /tier reload */
    private void reload(CommandSender sender) {
        // Any exception from reloadRuntimeConfig, including its missing-key IllegalStateException,
        // is shown to the sender instead of propagating.
        try {
            plugin.reloadRuntimeConfig();
            sendMessage(sender,color("&aConfig reloaded."));
        } catch (Exception e) {
            sendMessage(sender,color("&cReload failed: " + e.getMessage()));
        }
    }

    private boolean help(CommandSender sender) {
        // The count comes from SUBCOMMANDS while the lines below are written by hand, so both must
        // change together when a subcommand is added.
        sendMessage(sender,color("&b&lXTierSync &7— &f" + SUBCOMMANDS.length + " commands"));

        sendMessage(sender,color("&a/settier <player> <tier> [mode]  &8— one-command full sync (Discord + website)"));
        sendMessage(sender,color("&a/tier pass <player> <tier> [mode]  &8— mark player passed"));
        sendMessage(sender,color("&a/tier fail <player> [mode]  &8— mark player failed"));
        sendMessage(sender,color("&a/tier set <player> <mode> <tier>  &8— set tier directly"));
        sendMessage(sender,color("&a/tier remove <player> <mode>  &8— remove one tier"));
        sendMessage(sender,color("&a/tier reset <player>  &8— wipe all tiers"));
        sendMessage(sender,color("&a/tier info <player>  &8— show tiers"));
        sendMessage(sender,color("&a/tier history <player>  &8— tier history"));
        sendMessage(sender,color("&a/tier leaderboard [mode]  &8— top 10"));
        sendMessage(sender,color("&a/tier top <mode> <n>  &8— top n"));
        sendMessage(sender,color("&a/tier modes  &8— list gamemodes"));
        sendMessage(sender,color("&a/tier look <player> [mode]  &8— quick lookup"));
        sendMessage(sender,color("&a/tier sync <player>  &8— push tiers to Discord/website"));
        sendMessage(sender,color("&a/tier check <player>  &8— tier count"));
        sendMessage(sender,color("&a/tier broadcast <msg>  &8— in-game announce"));
        sendMessage(sender,color("&a/tier reload | version | help"));
        return true;
    }

    private boolean version(CommandSender sender) {
        // The version number is a literal; the API URL is read from current config, so it shows
        // the values from the last reload.
        sendMessage(sender,color("&bXTierSync &f1.0.0 &8— &7API: " + plugin.config().baseUrl()));
        return true;
    }

    // ── Thread-safe messaging ────────────────────────────────────────────────

    private void sendMessage(CommandSender sender, String message) {
        // Handlers call this both on the server thread and from async workers; calls made off the
        // server thread are queued with runTask instead of touching the sender directly.
        if (Bukkit.isPrimaryThread()) sender.sendMessage(message);
        else Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
    }

    private void broadcast(String message) {
        // Same thread hop as sendMessage, but for a server-wide message.
        if (Bukkit.isPrimaryThread()) Bukkit.broadcastMessage(message);
        else Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(message));
    }

    private void broadcastResult(String msg) {
        // Used for pass and fail results; if broadcastResults is off, nothing is sent.
        if (plugin.config().broadcastResults()) broadcast(color(msg));
    }

    private boolean reportResult(CommandSender sender, JSONObject res, String defaultSuccessMsg) {
        // A missing ok field counts as failure. On success the API's message is printed, or the
        // given default if there is none.
        if (!res.optBoolean("ok", false)) {
            sendMessage(sender,color("&c" + res.optString("error", "Request failed.")));
            return false;
        }
        sendMessage(sender,color(res.optString("message", defaultSuccessMsg)));
        return true;
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private interface AsyncAction { void run() throws Exception; }

    /**
     * The action runs on CompletableFuture's default executor, not the Bukkit scheduler, so
     * replies go through sendMessage. Any exception from the API call is caught and shown as an
     * API error. The future is not kept, so nothing waits on it.
     */
    private void async(CommandSender sender, AsyncAction action) {
        CompletableFuture.runAsync(() -> {
            try { action.run(); }
            catch (Exception e) {
                sendMessage(sender,color("&cAPI error: " + e.getMessage()));
            }
        });
    }

    /**
     * Turns & codes into Minecraft color codes, which is why every message string in this class
     * uses & notation.
     */
    private static String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }

    /**
     * URL-encodes names and gamemodes for use in paths and query values; for example, a space
     * becomes +.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static int clampInt(String s, int min, int max) {
        // A count that is not a number returns min instead of failing; for example, abc becomes 1
        // for top.
        try { return Math.max(min, Math.min(max, Integer.parseInt(s))); }
        catch (NumberFormatException e) { return min; }
    }

    private void notifyTabPrefix(String ign, String gamemode, String tier) {
        // tabPrefixManager is null when the tab prefix feature is off, or after a reload that
        // failed its key check, and in that case the call is skipped.
        if (plugin.tabPrefixManager() != null) {
            plugin.tabPrefixManager().onTierChanged(ign, gamemode, tier);
        }
    }

    // ── Tab completion ──────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // /settier <player> <tier> [gamemode]
        if (alias.equalsIgnoreCase("settier")) {
            // Under settier the positions are player, tier and gamemode, matching the argument
            // order in setShort.
            if (args.length == 1) return filter(args[0], onlineNames());
            if (args.length == 2) return filter(args[1], TIERS);
            if (args.length == 3) return filter(args[2], plugin.config().gamemodes());
            return List.of();
        }
        // /tier subcommands
        if (args.length == 1) return filter(args[0], SUBCOMMANDS);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Subcommands that target a player complete online names in the second position; the
        // handlers themselves do not require the player to be online.
        if (args.length == 2 && List.of("pass", "fail", "set", "remove", "reset", "info", "history", "look", "sync", "check").contains(sub)) {
            return filter(args[1], onlineNames());
        }
        if (args.length == 2 && List.of("leaderboard", "top").contains(sub)) {
            return filter(args[1], plugin.config().gamemodes());
        }
        // Only pass takes a tier in third position; set and remove take a gamemode there, matching
        // their player-then-gamemode order.
        if (args.length == 3 && sub.equals("pass")) {
            return filter(args[2], TIERS);
        }
        if (args.length == 3 && List.of("set", "remove").contains(sub)) {
            return filter(args[2], plugin.config().gamemodes());
        }
        return List.of();
    }

    private static List<String> filter(String prefix, String[] all) {
        return filter(prefix, Arrays.asList(all));
    }

    private static List<String> filter(String prefix, List<String> all) {
        List<String> out = new ArrayList<>();
        // Matching is a case-insensitive prefix test that keeps the original casing and order of
        // the list.
        for (String s : all) if (s.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    private static List<String> onlineNames() {
        List<String> out = new ArrayList<>();
        // Built fresh for each completion from the players online at that moment.
        for (Player p : Bukkit.getOnlinePlayers()) out.add(p.getName());
        return out;
    }
}
