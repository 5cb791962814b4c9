/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** An online operator; what it receives is printed marked with its name. */
public final class Player extends Entity implements CommandSender {
    /** Eye height above the feet, as the game has it for a standing player. */
    private static final double EYE_HEIGHT = 1.62;
    private final String name;

    public Player(World world, String name, Location location) {
        super(world, location);
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override
    public void sendMessage(Component message) {
        Bukkit.output().accept(name + "> " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /**
     * Grants every permission; Paper checks the player's permissions and operator status.
     */
    @Override public boolean hasPermission(String permission) { return true; }

    public boolean isOnline() { return true; }

    public Location getEyeLocation() { return getLocation().add(0, EYE_HEIGHT, 0); }
}
