/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;

public abstract class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final World world;
    private final Set<String> scoreboardTags = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile boolean valid = true;
    private boolean persistent = true;

    protected Entity(World world, Location location) {
        this.world = world;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    /** Takes the entity out of its world; it is no longer valid. */
    public void remove() {
        valid = false;
        world.removeEntity(this);
    }

    public boolean isValid() { return valid; }
    public Set<String> getScoreboardTags() { return scoreboardTags; }
    /**
     * No limit here; the game caps an entity at 1024 tags and then returns false.
     */
    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
}
