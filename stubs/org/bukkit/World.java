/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/** The one world; entities live in memory only. */
public final class World {
    private final String name;
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** Only item displays can be spawned; the consumer sees the display before it enters the world. */
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // This stub spawns nothing but item displays and throws IllegalArgumentException for any
        // other class, whereas Bukkit's World.spawn accepts many entity types.
        if (clazz != ItemDisplay.class) throw new IllegalArgumentException("Cannot spawn " + clazz.getSimpleName());
        T entity = clazz.cast(new ItemDisplay(this, location));
        if (function != null) function.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        loadedChunks.add(chunkKey((int) Math.floor(location.getX()) >> 4, (int) Math.floor(location.getZ()) >> 4));
        return entity;
    }

    /** Loads the chunk as a side effect. */
    public Chunk getChunkAt(int x, int z) {
        loadedChunks.add(chunkKey(x, z));
        return new Chunk(this, x, z);
    }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(chunkKey(x, z)); }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (box.contains(l.getX(), l.getY(), l.getZ()) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(players);
        return all;
    }

    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void addPlayer(Player player) {
        players.add(player);
        loadedChunks.add(chunkKey((int) Math.floor(player.getLocation().getX()) >> 4, (int) Math.floor(player.getLocation().getZ()) >> 4));
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
        players.remove(entity);
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }
}
