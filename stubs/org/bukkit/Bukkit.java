/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the running stand-in server, which sets itself here when it starts. */
public final class Bukkit {
    private static World world;
    private static BukkitScheduler scheduler;
    private static PluginManager pluginManager;
    private static Consumer<String> output = System.out::println;

    private Bukkit() {
    }

    public static void setServer(World world, BukkitScheduler scheduler, PluginManager pluginManager, Consumer<String> output) {
        Bukkit.world = world;
        Bukkit.scheduler = scheduler;
        Bukkit.pluginManager = pluginManager;
        Bukkit.output = output;
    }

    /** Where the console's lines go. */
    public static Consumer<String> output() { return output; }

    public static World getWorld(String name) {
        return world != null && world.getName().equals(name) ? world : null;
    }

    /**
     * Throws before setServer, since List.of rejects null; Paper returns its loaded worlds.
     */
    public static List<World> getWorlds() { return List.of(world); }

    public static Entity getEntity(UUID id) {
        for (Entity e : world.getEntities()) {
            if (e.getUniqueId().equals(id)) return e;
        }
        return null;
    }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static PluginManager getPluginManager() { return pluginManager; }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public static PlayerProfile createProfile(UUID id) { return new PlayerProfile(id, null); }
}
