/*
 * Stand-in for the Paper server that hosts the plug-in: a plain replacement written for this
 * project. It lays out the server folder, loads the plug-in named by plugin.yml, enables it, lets
 * one player join and runs the console.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Console lines: {@code mosaikin ...} runs as the console, {@code /mosaikin ...} as the player,
 * {@code tp <x> <y> <z> [<yaw> <pitch>]} moves the player, {@code tab <command line>} prints the
 * completions, {@code stop} (or the end of input) disables the plug-in and exits.
 */
public final class StandInServer {
    private final Path folder;
    private final World world = new World("world");
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Player player;
    private final Queue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private JavaPlugin plugin;

    private StandInServer(Path folder, Consumer<String> output) {
        this.folder = folder;
        Bukkit.setServer(world, scheduler, pluginManager, output);
        this.player = new Player(world, "Steve", new Location(world, 0.5, 64, 0.5, 0f, 0f));
    }

    /** Starts the main thread, enables the plug-in and lets the player join. */
    public static StandInServer start(Path folder, Consumer<String> output) throws Exception {
        StandInServer server = new StandInServer(folder, output);
        Files.createDirectories(folder.resolve("plugins"));
        server.mainThread.start();
        server.onMain(() -> {
            server.enablePlugin();
            server.world.addPlayer(server.player);
            server.pluginManager.callEvent(new PlayerJoinEvent(server.player));
            output.accept(server.player.getName() + " joined the game");
            return null;
        });
        return server;
    }

    public World world() { return world; }
    public Player player() { return player; }
    public JavaPlugin plugin() { return plugin; }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            for (Runnable r; (r = mainQueue.poll()) != null; ) r.run();
            scheduler.tick();
            long sleepMs = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs the call on the main thread and waits for it. */
    public <T> T onMain(Supplier<T> call) {
        CompletableFuture<T> done = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                done.complete(call.get());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done.join();
    }

    @SuppressWarnings("unchecked")
    private void enablePlugin() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found on the classpath");
            PluginMeta meta = new PluginMeta((Map<String, Object>) new Yaml().load(in));
            plugin = (JavaPlugin) Class.forName(meta.getMainClass()).getDeclaredConstructor().newInstance();
            plugin.init(meta, folder.resolve("plugins").toFile());
            pluginManager.enablePlugin(plugin);
        } catch (Exception e) {
            throw new IllegalStateException("Could not enable the plug-in", e);
        }
    }

    /** Disables the plug-in and enables a fresh instance of it; the world and its entities stay. */
    public void reloadPlugin() {
        onMain(() -> {
            pluginManager.disablePlugin(plugin);
            enablePlugin();
            return null;
        });
    }

    /** Runs a command line (without its slash) as the sender, on the main thread. */
    public void dispatch(CommandSender sender, String line) {
        onMain(() -> {
            String[] parts = line.trim().split(" ");
            // Only the plug-in's own commands are looked up, unlike Paper, which also runs its
            // built-in commands.
            PluginCommand command = plugin.getCommand(parts[0].toLowerCase());
            if (command == null) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            else command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            return null;
        });
    }

    /** The completions the command offers for a line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        return onMain(() -> {
            String[] parts = line.stripLeading().split(" ", -1);
            PluginCommand command = plugin.getCommand(parts[0].toLowerCase());
            return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        });
    }

    /** The player quits, then the plug-in is disabled and the main thread stops. */
    public void stop() {
        onMain(() -> {
            // The player leaves the world before the quit event here, unlike Paper, which fires
            // the event while the player is still in it.
            world.removeEntity(player);
            pluginManager.callEvent(new PlayerQuitEvent(player));
            pluginManager.disablePlugin(plugin);
            return null;
        });
        running = false;
        try {
            mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Handles one console line; false once the server should stop. */
    public boolean handle(String line) {
        String l = line.trim();
        if (l.isEmpty()) return true;
        if (l.equals("stop")) return false;
        if (l.startsWith("tab ")) {
            String rest = line.substring(line.indexOf("tab ") + 4);
            boolean asPlayer = rest.startsWith("/");
            List<String> options = tabComplete(asPlayer ? player : console, asPlayer ? rest.substring(1) : rest);
            Bukkit.output().accept("Completions: " + String.join(", ", options));
        } else if (l.startsWith("tp ")) {
            teleport(l.substring(3).trim().split("\\s+"));
        } else if (l.startsWith("/")) {
            dispatch(player, l.substring(1));
        } else {
            dispatch(console, l);
        }
        return true;
    }

    private void teleport(String[] a) {
        try {
            float yaw = a.length >= 5 ? Float.parseFloat(a[3]) : player.getLocation().getYaw();
            float pitch = a.length >= 5 ? Float.parseFloat(a[4]) : player.getLocation().getPitch();
            Location to = new Location(world, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), yaw, pitch);
            onMain(() -> player.teleport(to));
            Bukkit.output().accept("Teleported " + player.getName() + " to " + to);
        } catch (RuntimeException e) {
            Bukkit.output().accept("Usage: tp <x> <y> <z> [<yaw> <pitch>]");
        }
    }

    /** Starts the server in the folder given as the first argument (default {@code run/}). */
    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "run");
        StandInServer server = start(folder, line -> {
            synchronized (System.out) {
                System.out.println(line);
            }
        });
        System.out.println("Stand-in server running in " + folder.toAbsolutePath() + ". Type 'stop' to stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.handle(line)) break;
        }
        server.stop();
        System.exit(0);
    }
}
