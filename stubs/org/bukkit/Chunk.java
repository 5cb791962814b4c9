/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit;

import org.bukkit.entity.Entity;

public final class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Entities whose block position, shifted right by 4, falls in this chunk. */
    public Entity[] getEntities() {
        return world.getEntities().stream().filter(e -> {
            Location l = e.getLocation();
            return ((int) Math.floor(l.getX()) >> 4) == x && ((int) Math.floor(l.getZ()) >> 4) == z;
        }).toArray(Entity[]::new);
    }
}
