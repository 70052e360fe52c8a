/*
 * Drives the whole plug-in end to end. Each test writes a config.yml into a temporary plugins
 * folder and loads a Server on it. It then feeds the server console lines, sent as the console or
 * as joined players, and checks the printed lines, players' tab names or the tiers the API now
 * holds. A console line has run to its end on the server thread when run returns. Replies that
 * depend on an API call come later, so those checks first wait with await or runAndAwait, and
 * settle lets output go quiet before a check that a line never came. The API is started before
 * each test, and both it and the server are stopped after it.
 */
package dev.alvinia.xtiersync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.alvinia.libs.org.json.JSONArray;
import dev.alvinia.libs.org.json.JSONParserConfiguration;
import dev.alvinia.libs.org.json.ParserConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tierapi.TierApiServer;

/** Every test loads XTierSync into the stand-in server, against the stand-in tier API on a free port. */
class XTierSyncTest {
    /**
     * Given both to the tier API and, through writeConfig, to the plug-in, so the plug-in's
     * requests carry the key the API was started with.
     */
    private static final String KEY = "test-key";

    /**
     * A fresh folder for each test; the server uses it as its plugins folder, so
     * XTierSync/config.yml inside it is the plug-in's config.
     */
    @TempDir Path plugins;
    private TierApiServer api;
    private Server server;

    @BeforeEach
    void startApi() throws IOException {
        // Port 0 lets the API take a free port, which url() reads back through port().
        api = new TierApiServer(0, KEY);
    }

    @AfterEach
    void stop() {
        // server is still null in a test that never starts one, such as the parser-configuration
        // test.
        if (server != null) server.stop();
        api.stop();
    }

    private String url() { return "http://127.0.0.1:" + api.port(); }

    private void writeConfig(String key, String... lines) throws IOException {
        Path config = plugins.resolve("XTierSync/config.yml");
        Files.createDirectories(config.getParent());
        // The base URL and key always come first, then each extra line as given, so
        // writeConfig(KEY, "gamemodes: [SWORD]") writes three lines; tests also call it mid-run
        // before tier reload.
        Files.writeString(config, "api-base-url: " + url() + "\napi-key: " + key + "\n" + String.join("\n", lines) + "\n");
    }

    private void start(String... config) throws IOException {
        startWithKey(KEY, config);
    }

    private void startWithKey(String key, String... config) throws IOException {
        // Written before the Server is built, because load enables the plug-in straight away, and
        // a placeholder key already disables it there.
        writeConfig(key, config);
        // Output goes to a null stream, but every line is still kept in printed(), which the
        // checks read.
        server = new Server(plugins.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.load();
    }

    private void run(String... lines) {
        // Each console call returns only once its line has run on the server thread, so replies
        // the command prints itself can be checked right after.
        for (String line : lines) server.console(line);
    }

    private List<String> printed() {
        // Drops § and the character after it, so "§6[HT3] §rSteve" reads "[HT3] Steve"; tab names
        // are compared with their codes through tabName instead.
        return server.printed().stream().map(l -> l.replaceAll("§.", "")).toList();
    }

    private static void waitUntil(BooleanSupplier done, String what) {
        // Polls every 20 ms for up to 5 seconds, then fails naming what was awaited.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Waits until a printed line, colour codes left out, contains the text, and returns its index. */
    private int await(String text) {
        waitUntil(() -> printed().stream().anyMatch(l -> l.contains(text)), text);
        List<String> lines = printed();
        // Returns the first match, so comparing indices gives print order; -1 is not reached after
        // waitUntil, since printed lines are only ever added.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains(text)) return i;
        return -1;
    }

    /** Runs a line and waits for its reply. */
    private void runAndAwait(String line, String reply) {
        run(line);
        // await also matches earlier lines, so the reply text must be new, or this returns before
        // the command answered; hence "set to LT1" then "set to HT2".
        await(reply);
    }

    /** Waits until nothing more has been printed for a while, for checks that a line never comes. */
    private void settle() {
        long end = System.currentTimeMillis() + 5000;
        int size;
        // Samples the count, sleeps 300 ms and repeats while it changed, so it returns after 300
        // quiet ms or about 5 seconds, without failing.
        do {
            size = server.printed().size();
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        } while (size != server.printed().size() && System.currentTimeMillis() < end);
    }

    private boolean printedContains(String text) {
        return printed().stream().anyMatch(l -> l.contains(text));
    }

    /** The tiers the tier API holds for a player, by gamemode. */
    private Map<String, String> apiTiers(String ign) throws Exception {
        Map<String, String> out = new TreeMap<>();
        // A body without tiers gives null from optJSONArray, which the loop condition turns into
        // an empty map.
        JSONArray tiers = new ApiClient(url(), KEY).get("/api/tier/" + ign).optJSONArray("tiers");
        for (int i = 0; tiers != null && i < tiers.length(); i++) {
            out.put(tiers.getJSONObject(i).getString("gamemode"), tiers.getJSONObject(i).getString("tier"));
        }
        return out;
    }

    private String tabName(String name) {
        return Bukkit.getPlayerExact(name).getPlayerListName();
    }

    private void awaitTabName(String name, String listName) {
        // Compares the raw name with its § codes, and waits because the name can change after the
        // line that caused it has returned.
        waitUntil(() -> listName.equals(tabName(name)), name + "'s tab name " + listName);
    }

    // ── The jobs ────────────────────────────────────────────────────────────

    @Test
    void enablesAndAnswersTierAndSettier() throws IOException {
        start();
        // load returns once enabling is done, so the enable line and the argument-less replies are
        // checked without waiting.
        assertTrue(printedContains("XTierSync enabled."));
        run("tier", "settier");
        assertTrue(printedContains("XTierSync — 17 commands"));
        assertTrue(printedContains("Usage: /settier <player> <tier> [gamemode]"));
    }

    @Test
    void placeholderKeyDisablesThePlugin() throws IOException {
        startWithKey("CHANGE_ME_TIER_SYNC_API_KEY");
        assertTrue(printedContains("disabled itself"));
        // A plug-in that disabled itself leaves its command without an executor and registers no
        // listener.
        assertNull(server.getPluginCommand("tier").getExecutor());
        assertTrue(server.getPluginManager().listeners().isEmpty());
    }

    @Test
    void settierSetsTheTier() throws Exception {
        start();
        runAndAwait("settier Steve HT2 sword", "Steve set to HT2 in SWORD.");
        assertEquals(Map.of("SWORD", "HT2"), apiTiers("Steve"));
    }

    @Test
    void passRecordsTellsAndBroadcasts() throws Exception {
        start();
        // Alex joins so the result has a player to reach; player messages print as "[Alex] ..."
        // and broadcasts as "[Broadcast] ...".
        run("join Alex");
        runAndAwait("tier pass Steve ht3 uhc", "Steve passed HT3 in UHC.");
        // The tier typed ht3 reads HT3 in the reply, while the message keeps the gamemode as
        // typed, uhc.
        assertTrue(printedContains("[Alex] ✅ Steve passed uhc → HT3"));
        assertTrue(printedContains("[Broadcast] ✅ Steve passed uhc → HT3"));
        assertEquals(Map.of("UHC", "HT3"), apiTiers("Steve"));
    }

    @Test
    void failTakesTheTierAway() throws Exception {
        start();
        runAndAwait("tier pass Steve HT3 uhc", "passed HT3");
        runAndAwait("tier fail Steve uhc", "Steve failed UHC.");
        assertTrue(printedContains("[Broadcast] ❌ Steve failed uhc"));
        assertEquals(Map.of(), apiTiers("Steve"));
    }

    @Test
    void setWritesTheTier() throws Exception {
        start();
        runAndAwait("tier set Steve sword lt1", "Steve set to LT1 in SWORD.");
        assertEquals(Map.of("SWORD", "LT1"), apiTiers("Steve"));
    }

    @Test
    void removeTakesOneTier() throws Exception {
        start();
        runAndAwait("tier set Steve sword LT1", "set to LT1");
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        runAndAwait("tier remove Steve sword", "Steve has no tier now in SWORD.");
        assertEquals(Map.of("UHC", "HT2"), apiTiers("Steve"));
    }

    @Test
    void resetTakesEveryTier() throws Exception {
        start("gamemodes: [UHC]", "tab-prefix:", "  enabled: true");
        // Steve's uhc fight makes his name show the UHC tier HT2 rather than the SWORD LT1, and
        // reset must clear it again.
        run("join Steve", "fight uhc Steve");
        runAndAwait("tier set Steve sword LT1", "set to LT1");
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        awaitTabName("Steve", "§6[HT2] §rSteve");
        runAndAwait("tier reset Steve", "All tiers of Steve reset.");
        assertEquals(Map.of(), apiTiers("Steve"));
        awaitTabName("Steve", "Steve");
    }

    @Test
    void infoListsTiersOrSaysNone() throws IOException {
        start();
        runAndAwait("tier set Steve sword LT1", "set to LT1");
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        run("tier info Steve");
        await("  SWORD → LT1");
        await("  UHC → HT2");
        // Alex gets a failed result but no tier, so info for him gives the empty answer.
        runAndAwait("tier fail Alex uhc", "Alex failed UHC.");
        runAndAwait("tier info Alex", "No tiers earned yet.");
    }

    @Test
    void historyShowsChangesNewestFirst() throws IOException {
        start();
        runAndAwait("tier pass Steve HT3 uhc", "passed HT3");
        runAndAwait("tier set Steve uhc HT1", "set to HT1");
        run("tier history Steve");
        int newest = await("  UHC: HT3 → HT1");
        int oldest = await("  UHC: — → HT3");
        // The header comes first, then the newest change, HT3 → HT1, above the first, — → HT3.
        assertTrue(await("History: Steve") < newest && newest < oldest);
    }

    @Test
    void leaderboardListsBestFirst() throws IOException {
        start();
        // Tiers go in worst first, so the expected order HT1, LT2, HT4 comes from ranking by tier,
        // not from entry order.
        runAndAwait("tier set Bob uhc HT4", "set to HT4");
        runAndAwait("tier set Steve uhc LT2", "set to LT2");
        runAndAwait("tier set Alex uhc HT1", "set to HT1");
        run("tier leaderboard uhc");
        assertTrue(await("Top — UHC") < await("#1 Alex — HT1"));
        assertTrue(await("#2 Steve — LT2") < await("#3 Bob — HT4"));
    }

    @Test
    void topShowsNRows() throws IOException {
        start();
        runAndAwait("tier set Bob uhc HT4", "set to HT4");
        runAndAwait("tier set Steve uhc LT2", "set to LT2");
        runAndAwait("tier set Alex uhc HT1", "set to HT1");
        runAndAwait("tier top uhc 2", "#2 Steve — LT2");
        // Waiting for row two and then settling gives a third row, if any, time to print before
        // the check that none came.
        settle();
        assertTrue(printedContains("Top 2 — UHC"));
        assertFalse(printedContains("#3"));
    }

    @Test
    void modesListsConfiguredGamemodes() throws IOException {
        start("gamemodes: [UHC, SWORD]");
        run("tier modes");
        assertTrue(printedContains("Gamemodes: UHC, SWORD"));
    }

    @Test
    void lookShowsOneGamemodeOrEveryTier() throws IOException {
        start();
        runAndAwait("tier set Steve sword LT1", "set to LT1");
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        // With a gamemode the reply names it as typed; without one, every held tier is listed.
        runAndAwait("tier look Steve sword", "Steve (sword) → LT1");
        runAndAwait("tier look Steve", "  UHC → HT2");
        await("  SWORD → LT1");
    }

    @Test
    void syncAnswersFromTheApi() throws IOException {
        start();
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        runAndAwait("tier sync Steve", "Synced 1 tier(s) of Steve.");
    }

    @Test
    void checkCountsTiers() throws IOException {
        start();
        runAndAwait("tier set Steve sword LT1", "set to LT1");
        runAndAwait("tier set Steve uhc HT2", "set to HT2");
        runAndAwait("tier check Steve", "Steve has 2 tier(s).");
    }

    @Test
    void broadcastReachesEveryPlayer() throws IOException {
        start();
        // The three spaces collapse because dispatch splits on runs of spaces, so the plug-in gets
        // Hello and all as separate arguments.
        run("join Steve", "join Alex", "tier broadcast Hello   all");
        assertTrue(printedContains("[Steve] [XTierSync] Hello all"));
        assertTrue(printedContains("[Alex] [XTierSync] Hello all"));
        assertTrue(printedContains("Broadcast sent."));
    }

    @Test
    void reloadReadsTheEditedConfigOrFails() throws IOException {
        start("gamemodes: [UHC]");
        // The file changes under the running plug-in, and tier reload brings in the new gamemode
        // list.
        writeConfig(KEY, "gamemodes: [SWORD]");
        run("tier reload", "tier modes");
        assertTrue(printedContains("Config reloaded."));
        assertTrue(printedContains("Gamemodes: SWORD"));
        // A placeholder key makes reload answer with a failure line.
        writeConfig("CHANGE_ME_TIER_SYNC_API_KEY");
        run("tier reload");
        assertTrue(printedContains("Reload failed: Missing TIER_SYNC_API_KEY/api-key"));
    }

    @Test
    void helpAndVersion() throws IOException {
        start();
        run("tier help", "tier version");
        assertTrue(printedContains("XTierSync — 17 commands"));
        assertTrue(printedContains("/tier reload | version | help"));
        assertTrue(printedContains("XTierSync 1.0.0 — API: " + url()));
    }

    @Test
    void tabCompletion() throws IOException {
        start("gamemodes: [UHC, SWORD]");
        // All but the last line complete as the console; the last, sent as Steve, ends in a space,
        // which after keeps and dispatch's split with limit -1 turns into an empty last argument,
        // so every gamemode is offered.
        run("join Steve",
                "complete tier pa",
                "complete tier info st",
                "complete tier pass Steve lt",
                "complete tier set Steve s",
                "complete settier Steve h",
                "complete as Steve settier Steve HT1 ");
        // Compared in print order: a subcommand, an online player matched ignoring case, HT or LT
        // tiers by the typed letter, and configured gamemodes filtered by prefix.
        assertEquals(List.of("Completions: [pass]", "Completions: [Steve]",
                "Completions: [LT1, LT2, LT3, LT4, LT5]", "Completions: [SWORD]",
                "Completions: [HT1, HT2, HT3, HT4, HT5]", "Completions: [UHC, SWORD]"),
                printed().stream().filter(l -> l.startsWith("Completions")).toList());
    }

    @Test
    void tabPrefixShowsTheTierDuringAFight() throws IOException {
        start("tab-prefix:", "  enabled: true");
        runAndAwait("tier pass Steve HT3 uhc", "passed HT3");
        // Steve's tier was set before he joined and shows once his uhc fight starts.
        run("join Steve", "join Alex", "fight uhc Steve Alex");
        awaitTabName("Steve", "§6[HT3] §rSteve");
        // A new pass during the fight updates the name while it runs.
        run("tier pass Steve HT1 uhc");
        awaitTabName("Steve", "§6[HT1] §rSteve");
        // Ending Alex's fight ends Steve's too, since endFight removes every player of that fight;
        // Alex holds no tier, so his name stays plain.
        run("endfight Alex");
        awaitTabName("Steve", "Steve");
        assertEquals("Alex", tabName("Alex"));
        runAndAwait("tier set Steve spearmace LT1", "set to LT1");
        // The kit spearmace2 still shows the spearmace tier.
        run("fight spearmace2 Steve");
        awaitTabName("Steve", "§6[LT1] §rSteve");
    }

    // ── Rules and error paths ───────────────────────────────────────────────

    @Test
    void permissionGates() throws IOException {
        // Tess is listed in tester-igns and Bob is not.
        start("tester-igns: [Tess]");
        run("join Tess", "join Bob");
        runAndAwait("as Tess tier pass Steve HT3 uhc", "[Tess] Steve passed HT3 in UHC.");
        run("as Bob tier pass Steve HT1 uhc", "as Bob settier Steve HT1", "as Bob tier broadcast hi", "as Bob tier reload");
        List<String> lines = printed();
        // Bob's four commands give two lines of each refusal, each prefixed with his name.
        assertEquals(2, lines.stream().filter(l -> l.equals("[Bob] You are not a tier tester.")).count());
        assertEquals(2, lines.stream().filter(l -> l.equals("[Bob] You need xtiersync.manage to run this.")).count());
    }

    @Test
    void usageLinesWhenArgumentsAreMissing() throws IOException {
        start();
        Map<String, String> usage = Map.ofEntries(
                Map.entry("tier pass Steve", "/tier pass <player> <tier> [gamemode]"),
                Map.entry("tier fail", "/tier fail <player> [gamemode]"),
                Map.entry("tier set Steve uhc", "/tier set <player> <gamemode> <tier>"),
                Map.entry("tier remove Steve", "/tier remove <player> <gamemode>"),
                Map.entry("tier reset", "/tier reset <player>"),
                Map.entry("tier info", "/tier info <player>"),
                Map.entry("tier history", "/tier history <player>"),
                Map.entry("tier look", "/tier look <player> [gamemode]"),
                Map.entry("tier sync", "/tier sync <player>"),
                Map.entry("tier check", "/tier check <player>"),
                Map.entry("tier broadcast", "/tier broadcast <message>"),
                Map.entry("settier Steve", "/settier <player> <tier> [gamemode]"));
        usage.forEach((line, expected) -> {
            run(line);
            List<String> lines = printed();
            // Reading the last line right after run works because usage lines are printed on the
            // server thread before run returns; the command line is the failure message.
            assertEquals("Usage: " + expected, lines.get(lines.size() - 1), line);
        });
    }

    @Test
    void apiErrorsAreShownAndChangeNothing() throws IOException {
        start("tab-prefix:", "  enabled: true");
        run("join Steve", "fight uhc Steve");
        // An unknown tier is refused, so no pass is broadcast and the fight's tab name stays
        // plain.
        runAndAwait("tier pass Steve XY9 uhc", "Unknown tier XY9: use HT1..HT5 or LT1..LT5.");
        settle();
        assertFalse(printedContains("✅"));
        assertEquals("Steve", tabName("Steve"));
        // With the API stopped, the next request cannot connect and the plug-in reports an API
        // error.
        api.stop();
        runAndAwait("tier info Steve", "API error: ");
    }

    @Test
    void configClampsMaxEntriesAndTopClampsItsCount() throws IOException {
        start("max-entries: 5000", "broadcast-results: false");
        runAndAwait("tier pass Steve HT3 uhc", "Steve passed HT3 in UHC.");
        // 99999 rows come out as 1000; after reloading with max-entries 0, 5 rows come out as 1,
        // so the count is bounded at both ends.
        runAndAwait("tier top uhc 99999", "Top 1000 — UHC");
        writeConfig(KEY, "max-entries: 0");
        run("tier reload");
        runAndAwait("tier top uhc 5", "Top 1 — UHC");
        settle();
        // broadcast-results: false keeps the pass from being broadcast.
        assertFalse(printedContains("✅"));
    }

    @Test
    void parserConfigurationKeepsEarlierSettingsInAChain() {
        ParserConfiguration config = new JSONParserConfiguration().withKeepStrings(true).withMaxNestingDepth(5);
        assertTrue(config.isKeepStrings());
        assertEquals(5, config.getMaxNestingDepth());
    }

    @Test
    void tabPrefixKitMapAndUnknownTiers() throws IOException {
        start("tab-prefix:", "  enabled: true", "  kit-gamemode-map: ['NoDebuff: pot']");
        runAndAwait("tier set Steve pot HT2", "set to HT2");
        runAndAwait("tier set Steve uhc HT3", "set to HT3");
        // The kit map matches ignoring case, so the nodebuff fight shows the pot tier HT2.
        run("join Steve", "fight nodebuff Steve");
        awaitTabName("Steve", "§6[HT2] §rSteve");
        run("endfight Steve", "fight uhc Steve");
        // With a kit map set, the unmapped uhc kit is expected to leave the name plain, though
        // Steve holds UHC HT3.
        assertEquals("Steve", tabName("Steve"));
        run("endfight Steve", "fight NoDebuff Steve");
        // The plug-in's first listener is taken as its TabPrefixManager and called from the test
        // thread, not the server thread.
        TabPrefixManager manager = (TabPrefixManager) server.getPluginManager().listeners().get(0);
        manager.onTierChanged("steve", "pot", "XY2");
        // An unknown tier still gets a prefix, with §f instead of §6.
        awaitTabName("Steve", "§f[XY2] §rSteve");
    }
}
