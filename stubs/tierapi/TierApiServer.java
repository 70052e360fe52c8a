// Stand-in for the tier list's web API, not its code: an in-memory HTTP server on loopback that does the work
// XTierSync asks of the real one, for tries and tests here. Run: see the README.
package tierapi;

import dev.alvinia.libs.org.json.JSONArray;
import dev.alvinia.libs.org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class TierApiServer {
    /** Every tier, best first. */
    private static final List<String> TIERS =
            List.of("HT1", "LT1", "HT2", "LT2", "HT3", "LT3", "HT4", "LT4", "HT5", "LT5");

    private static class Player {
        final String ign;
        final Map<String, String> tiers = new TreeMap<>();
        /** Newest first. */
        final List<JSONObject> history = new ArrayList<>();

        Player(String ign) { this.ign = ign; }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final String apiKey;
    private final HttpServer http;

    public TierApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        String key = System.getenv("TIER_SYNC_API_KEY");
        if (key == null || key.isBlank()) {
            System.err.println("Set TIER_SYNC_API_KEY to the key the API accepts.");
            System.exit(1);
        }
        String port = System.getenv().getOrDefault("TIER_API_PORT", "3001");
        TierApiServer server = new TierApiServer(Integer.parseInt(port), key.trim());
        System.out.println("Tier API stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject res;
        try {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) throw new Failure(401, "Invalid API key.");
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (ex.getRequestMethod().equals("POST") && path.equals("/api/tier")) {
                    res = post(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/api/tier/")) {
                    res = lookup(decode(path.substring("/api/tier/".length())), query);
                } else if (ex.getRequestMethod().equals("GET") && path.equals("/api/leaderboard")) {
                    res = leaderboard(query);
                } else {
                    throw new Failure(404, "Not found.");
                }
            }
        } catch (Failure f) {
            status = f.status;
            res = new JSONObject().put("ok", false).put("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            res = new JSONObject().put("ok", false).put("error", "Bad request: " + e.getMessage());
        }
        byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject post(JSONObject body) {
        String ign = require(body, "ign");
        String action = require(body, "action");
        Player player = players.get(ign.toLowerCase(Locale.ROOT));
        if (player == null && List.of("remove", "reset", "sync").contains(action)) throw new Failure(404, "Player not found.");
        String message;
        switch (action) {
            case "pass", "set" -> {
                String gamemode = require(body, "gamemode").toUpperCase(Locale.ROOT);
                String tier = require(body, "tier").toUpperCase(Locale.ROOT);
                if (!TIERS.contains(tier)) throw new Failure(400, "Unknown tier " + tier + ": use HT1..HT5 or LT1..LT5.");
                player = known(player, ign);
                String old = player.tiers.put(gamemode, tier);
                player.history.add(0, new JSONObject().put("gamemode", gamemode).putOpt("old_tier", old).put("new_tier", tier));
                message = player.ign + (action.equals("pass") ? " passed " : " set to ") + tier + " in " + gamemode + ".";
            }
            case "fail", "remove" -> {
                String gamemode = require(body, "gamemode").toUpperCase(Locale.ROOT);
                player = known(player, ign);
                player.tiers.remove(gamemode);
                message = player.ign + (action.equals("fail") ? " failed " : " has no tier now in ") + gamemode + ".";
            }
            case "reset" -> {
                player.tiers.clear();
                message = "All tiers of " + player.ign + " reset.";
            }
            case "sync" -> message = "Synced " + player.tiers.size() + " tier(s) of " + player.ign + ".";
            default -> throw new Failure(400, "Unknown action " + action + ".");
        }
        return new JSONObject().put("ok", true).put("message", message);
    }

    private JSONObject lookup(String ign, Map<String, String> query) {
        Player player = players.get(ign.toLowerCase(Locale.ROOT));
        if (player == null) throw new Failure(404, "Player not found.");
        String only = query.containsKey("gamemode") ? query.get("gamemode").toUpperCase(Locale.ROOT) : null;
        JSONArray tiers = new JSONArray();
        player.tiers.forEach((gamemode, tier) -> {
            if (only == null || only.equals(gamemode)) tiers.put(new JSONObject().put("gamemode", gamemode).put("tier", tier));
        });
        JSONObject res = new JSONObject().put("ok", true).put("player", new JSONObject().put("ign", player.ign)).put("tiers", tiers);
        if ("1".equals(query.get("history"))) res.put("history", new JSONArray(player.history));
        return res;
    }

    private JSONObject leaderboard(Map<String, String> query) {
        String gamemode = query.getOrDefault("gamemode", "").toUpperCase(Locale.ROOT);
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JSONArray rows = new JSONArray();
        players.values().stream()
                .filter(p -> p.tiers.containsKey(gamemode))
                .sorted((a, b) -> Integer.compare(TIERS.indexOf(a.tiers.get(gamemode)), TIERS.indexOf(b.tiers.get(gamemode))))
                .limit(limit)
                .forEach(p -> rows.put(new JSONObject().put("ign", p.ign).put("tier", p.tiers.get(gamemode))));
        return new JSONObject().put("ok", true).put("rows", rows);
    }

    private Player known(Player player, String ign) {
        return player != null ? player : players.computeIfAbsent(ign.toLowerCase(Locale.ROOT), k -> new Player(ign));
    }

    private static String require(JSONObject body, String key) {
        String value = body.optString(key, "").trim();
        if (value.isEmpty()) throw new Failure(400, "Missing " + key + ".");
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return out;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
}
