// Stand-in for the Minecraft server that loads XTierSync, not any server's code: it does the host's part for this
// plug-in and no more. One server thread runs every console line, event and scheduled task; see the README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ga.strikepractice.battlekit.BattleKit;
import ga.strikepractice.events.FightEndEvent;
import ga.strikepractice.events.FightStartEvent;
import ga.strikepractice.fights.Fight;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private volatile Thread primaryThread;
    private final ExecutorService serverThread =
            Executors.newSingleThreadExecutor(r -> primaryThread = new Thread(r, "Server thread"));
    private final BukkitScheduler scheduler = new BukkitScheduler(serverThread);
    private final PluginManager pluginManager = new PluginManager();
    /** The plug-in's commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Online players by lower-case name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Running fights by lower-case player name. */
    private final Map<String, Fight> fights = new HashMap<>();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final File pluginsFolder;
    private final PrintStream out;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // Each new Server replaces the static one, so every test gets its own; Bukkit, unlike this
        // stub, throws when setServer is called a second time.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(new File("plugins"),
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
    }

    /** Reads plugin.yml from the classpath, creates the main class it names, wires its commands and enables it. */
    public void load() {
        run(() -> {
            Map<String, Object> description;
            try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
            declared.forEach((command, properties) -> {
                PluginCommand cmd = new PluginCommand(command);
                commands.put(command.toLowerCase(Locale.ROOT), cmd);
                if (properties != null && properties.get("aliases") instanceof List<?> aliases) {
                    for (Object alias : aliases) commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), cmd);
                }
            });
            // plugin.yml and the main class come from this program's own classpath, and
            // pluginsFolder only gives the data folder, unlike Bukkit, which reads plugin.yml from
            // each jar in the plugins folder and loads its classes with a class loader of their
            // own.
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(name, new File(pluginsFolder, name));
            plugin.setEnabled(true);
            print(plugin.isEnabled() ? name + " enabled." : name + " disabled itself while enabling and stays disabled.");
        });
    }

    /** Runs one console line on the server thread; replies of the plug-in's async calls come later. */
    public void console(String line) {
        run(() -> {
            String[] w = line.strip().split("\\s+");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1]);
                case "quit" -> quit(w[1]);
                case "as" -> dispatch(online(w[1]), after(line, 2), false);
                case "complete" -> {
                    if (w[1].equalsIgnoreCase("as")) dispatch(online(w[2]), after(line, 3), true);
                    else dispatch(console, after(line, 1), true);
                }
                case "fight" -> startFight(w[1], Arrays.copyOfRange(w, 2, w.length));
                case "endfight" -> endFight(w[1]);
                case "list" -> players.values().forEach(p -> print(p.getName() + ": " + p.getPlayerListName()));
                default -> dispatch(console, line.strip(), false);
            }
        });
    }

    /** Disables the plug-in and ends the server thread. */
    public void stop() {
        run(() -> { if (plugin != null) plugin.setEnabled(false); });
        serverThread.shutdown();
    }

    /** Every line the server printed so far: console replies, player messages and broadcasts. */
    public List<String> printed() { return printed; }

    public void print(String line) {
        printed.add(line);
        out.println(line);
    }

    private interface Task { void run() throws Exception; }

    private void run(Task task) {
        try {
            serverThread.submit(() -> {
                try { task.run(); }
                catch (Exception e) { print("Internal error: " + e); e.printStackTrace(); }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The words of a line after the first n, trailing blanks kept so completion sees an empty last word. */
    private static String after(String line, int n) {
        return line.stripLeading().split("\\s+", n + 1)[n];
    }

    private Player online(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void dispatch(CommandSender sender, String commandLine, boolean complete) {
        String[] words = commandLine.split(" +", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || !plugin.isEnabled()) {
            print("Unknown or disabled command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) print("Completions: " + cmd.getTabCompleter().onTabComplete(sender, cmd, words[0], args));
        else cmd.getExecutor().onCommand(sender, cmd, words[0], args);
    }

    private void join(String name) {
        Player p = new Player(name);
        players.put(name.toLowerCase(Locale.ROOT), p);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(String name) {
        Player p = online(name);
        players.remove(name.toLowerCase(Locale.ROOT));
        print(name + " left the game");
        pluginManager.callEvent(new PlayerQuitEvent(p));
    }

    private void startFight(String kit, String[] names) {
        List<Player> fighters = new ArrayList<>();
        for (String name : names) fighters.add(online(name));
        Fight fight = new Fight(new BattleKit(kit), fighters);
        for (Player p : fighters) fights.put(p.getName().toLowerCase(Locale.ROOT), fight);
        print("Fight started: " + kit + " " + String.join(" ", names));
        pluginManager.callEvent(new FightStartEvent(fight));
    }

    private void endFight(String name) {
        Fight fight = fights.get(name.toLowerCase(Locale.ROOT));
        if (fight == null) throw new IllegalArgumentException(name + " is not in a fight");
        for (Player p : fight.getPlayersInFight()) fights.remove(p.getName().toLowerCase(Locale.ROOT));
        print("Fight ended: " + fight.getKit().getName());
        pluginManager.callEvent(new FightEndEvent(fight));
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
}
