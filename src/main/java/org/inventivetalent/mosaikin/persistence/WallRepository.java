package org.inventivetalent.mosaikin.persistence;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.Frame;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.jetbrains.annotations.NotNull;

/**
 * Persists walls to a directory using one JSON file per wall:
 * {@code <dir>/<name>.json}. Walls are loaded via {@link #loadAll()} & saved
 * explicitly via {@link #save(Wall)} or in bulk via {@link #saveAll()}.
 */
public final class WallRepository {

    private final Path dir;
    private final Logger logger;
    private final Gson gson = WallJson.create();
    private final Map<String, Wall> walls = new ConcurrentHashMap<>();
    private final Map<String, Object> saveLocks = new ConcurrentHashMap<>();
    private static final long THROTTLE_MS = 3_000L;
    private final Map<String, ScheduledFuture<?>> pendingAsync = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSaveAt = new ConcurrentHashMap<>();
    private final ScheduledExecutorService saveExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Mosaikin-Save");
                t.setDaemon(true);
                return t;
            });

    public WallRepository(Path dir, Logger logger) {
        this.dir = dir;
        this.logger = logger;
    }

    /** Reload all walls from disk. */
    public void loadAll() {
        // The map is emptied before the directory is checked, so a failed reload leaves no walls
        // registered.
        walls.clear();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not create walls directory " + dir, e);
            return;
        }
        try (var stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : stream) {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    var tree = JsonParser.parseReader(r).getAsJsonObject();
                    // Files without the field are treated as version 1, so they go through the
                    // legacy migration below.
                    int version = tree.has("schemaVersion") ? tree.get("schemaVersion").getAsInt() : 1;
                    Wall w = gson.fromJson(tree, Wall.class);
                    if (w != null) {
                        if (version < 2) migrateV1EntityRefs(w);
                        // Keys are lower-cased, so names differing only by case collide and the
                        // last file listed wins.
                        walls.put(w.name().toLowerCase(), w);
                    }
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Failed to load wall file " + p, ex);
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not list walls directory " + dir, e);
        }
    }

    public Wall get(String name) {
        return name == null ? null : walls.get(name.toLowerCase());
    }

    public boolean has(String name) {
        return get(name) != null;
    }

    public Collection<Wall> all() {
        return Collections.unmodifiableCollection(walls.values());
    }

    /** Create a new wall. Throws if a wall with the same name already exists. */
    public Wall create(String name) {
        Wall fresh = new Wall(name);
        Wall prev = walls.putIfAbsent(name.toLowerCase(), fresh);
        if (prev != null) throw new IllegalArgumentException("Wall already exists: " + name);
        save(fresh);
        return fresh;
    }

    /**
     * Create a new wall by deep-cloning {@code source}. The cloned wall is registered
     * under {@code newName} and immediately persisted. Frame {@code cacheFile} paths
     * are rewritten to point at the cloned wall's own cache directory; the source's
     * cache directory is copied alongside (head skins and chunks are duplicated,
     * keeping their ids and hashes).
     * <p>
     * Throws {@link IllegalArgumentException} if a wall with {@code newName} exists,
     * {@link IOException} on filesystem failure (cache copy).
     */
    public Wall cloneWall(Wall source, String newName, Path cacheRoot) throws IOException {
        // This early check only avoids copying the cache when the name is clearly taken; the
        // putIfAbsent below is the one that settles a race.
        if (walls.containsKey(newName.toLowerCase())) {
            throw new IllegalArgumentException("Wall already exists: " + newName);
        }
        Wall cloned = buildCloneObject(source, newName);

        // Cache PNGs live under <cacheRoot>/<wallName>/. Copy the source's tree
        // to the clone's directory so frames render immediately. We do this BEFORE
        // registering the clone, so only on full success does the wall appear in
        // the repo — half-written clones never reach save().
        Path srcCache = cacheRoot.resolve(source.name());
        Path dstCache = cacheRoot.resolve(cloned.name());
        boolean copied = false;
        if (Files.exists(srcCache)) {
            if (Files.exists(dstCache)) {
                // Refusing an existing target keeps the copy from merging into, or overwriting,
                // another wall's cached frames.
                throw new IOException("Cache directory already exists: " + dstCache);
            }
            try {
                copyTree(srcCache, dstCache);
            } catch (IOException e) {
                // A partial copy would block every later clone to this name.
                deleteTreeSilently(dstCache);
                throw e;
            }
            copied = true;
        }

        Wall prev = walls.putIfAbsent(newName.toLowerCase(), cloned);
        if (prev != null) {
            // race: someone else created newName between contains() and now;
            // clean up the cache we just copied so the dir doesn't leak
            if (copied) deleteTreeSilently(dstCache);
            throw new IllegalArgumentException("Wall already exists: " + newName);
        }
        save(cloned);
        return cloned;
    }

    private static Wall buildCloneObject(Wall source, String newName) {
        Wall c = new Wall(newName);
        // Wall-level scalar fields
        synchronized (source) {
            c.status(source.status());
            c.sourceUrl(source.sourceUrl());
            c.sourceType(source.sourceType());
            c.hintsAppliedFrom(source.hintsAppliedFrom());
            c.density(source.density());
            c.scale(source.scale());
            c.fitMode(source.fitMode());
            c.maxAxisCells(source.maxAxisCells());
            c.processedSize(source.processedWidth(), source.processedHeight());
            c.grid(source.gridCols(), source.gridRows());
            c.preDedupHeadCount(source.preDedupHeadCount());
            c.mergedRegionCount(source.mergedRegionCount());
            c.playing(source.playing());
            c.playbackSpeed(source.playbackSpeed());
            c.prettyEdgeEnabled(source.prettyEdgeEnabled());
            c.prettyEdgeColorMode(source.prettyEdgeColorMode());
            c.prettyEdgeColorArgb(source.prettyEdgeColorArgb());
            c.prettyEdgeThickness(source.prettyEdgeThicknessRaw());

            // Border HeadSkin (kept separately from the headSkins() list)
            if (source.prettyEdgeHeadSkin() != null) {
                HeadSkin bh = new HeadSkin(source.prettyEdgeHeadSkin().id(), source.prettyEdgeHeadSkin().hash());
                bh.state(source.prettyEdgeHeadSkin().state());
                bh.jobId(source.prettyEdgeHeadSkin().jobId());
                bh.texture(source.prettyEdgeHeadSkin().textureValue(),
                           source.prettyEdgeHeadSkin().textureSignature(),
                           source.prettyEdgeHeadSkin().mineskinUuid());
                bh.pngFile(source.prettyEdgeHeadSkin().pngFile());
                c.prettyEdgeHeadSkin(bh);
            }

            // Frames — re-point cacheFile at the clone's cache dir, keep filename
            for (Frame f : source.frames()) {
                // Only the file name is kept; a source path "old/3.png" becomes "<newName>/3.png",
                // matching where copyTree puts the files.
                String file = Paths.get(f.cacheFile()).getFileName().toString();
                c.frames().add(new Frame(f.index(), f.delayMs(), newName + "/" + file));
            }

            // HeadSkins and their chunks, with chunks re-linked to the copied HeadSkin.
            for (HeadSkin h : source.headSkins()) {
                HeadSkin ch = new HeadSkin(h.id(), h.hash()); // same ids, same hash
                ch.state(h.state());
                ch.jobId(h.jobId());
                ch.texture(h.textureValue(), h.textureSignature(), h.mineskinUuid());
                ch.pngFile(h.pngFile());
                for (Chunk k : h.chunks()) {
                    Chunk nk = new Chunk(k.frameIndex(), k.col(), k.row(), k.hash());
                    nk.face(k.face());
                    nk.spanCols(k.spanCols());
                    nk.spanRows(k.spanRows());
                    // Each copied chunk points at the copied HeadSkin, never the source one, so
                    // edits to the clone leave the source untouched.
                    nk.head(ch);
                    ch.chunks().add(nk);
                }
                c.headSkins().add(ch);
            }

        }
        return c;
    }

    private static void copyTree(Path src, Path dst) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
                // Relativizing against src and resolving on dst mirrors the tree;
                // createDirectories also covers the root itself.
                Files.createDirectories(dst.resolve(src.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                Files.copy(file, dst.resolve(src.relativize(file)), StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void deleteTreeSilently(Path p) {
        if (!Files.exists(p)) return;
        try {
            Files.walkFileTree(p, new SimpleFileVisitor<>() {
                @Override
                public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, IOException exc) throws IOException {
                    // Directories are removed after their contents, so deletion works bottom-up;
                    // errors from a single entry abort the walk and are logged.
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to clean up clone cache dir " + p, e);
        }
    }

    /** Synchronous save — flushes immediately to disk. */
    public void save(Wall w) {
        JsonElement tree;
        // The tree is built under the wall's lock so it reflects one consistent state; disk I/O
        // then runs outside it, under a per-name lock.
        synchronized (w) {
            tree = gson.toJsonTree(w);
            var obj = tree.getAsJsonObject();
            // Every saved file is stamped as version 2, so it skips the v1 migration on the next
            // load.
            obj.addProperty("schemaVersion", Wall.SCHEMA_VERSION);
        }
        Object lock = saveLocks.computeIfAbsent(w.name().toLowerCase(), k -> new Object());
        synchronized (lock) {
            try {
                Files.createDirectories(dir);
                Path target = dir.resolve(w.name() + ".json");
                // Writing to a temporary file and then moving it keeps a half-written file from
                // replacing the last good save.
                Path tmp = dir.resolve(w.name() + ".json.tmp");
                try (Writer tw = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    gson.toJson(tree, tw);
                }
                moveWithFallback(tmp, target);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Failed to save wall " + w.name(), e);
            }
        }
    }

    /**
     * Best-effort async save. Coalesces rapid calls per wall so the file is rewritten
     * at most once every {@value #THROTTLE_MS}ms. Does not block the caller; the
     * scheduled I/O runs on a dedicated daemon thread.
     */
    public void saveAsync(Wall w) {
        String key = w.name().toLowerCase();
        // computeIfAbsent means a save already pending for this wall absorbs further calls; the
        // pending task saves the wall's state at run time.
        pendingAsync.computeIfAbsent(key, k -> {
            long now = System.currentTimeMillis();
            long last = lastSaveAt.getOrDefault(k, 0L);
            // Example: last save at 10000, now 11200, so delay = 3000 - 1200 = 1800ms; a wall
            // never saved gets delay 0.
            long delay = Math.max(0L, THROTTLE_MS - (now - last));
            return saveExecutor.schedule(() -> {
                lastSaveAt.put(k, System.currentTimeMillis());
                // The entry is removed before saving, so a call arriving during the write
                // schedules a fresh save rather than being lost.
                pendingAsync.remove(k);
                try {
                    save(w);
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Async save failed for wall " + w.name(), t);
                }
            }, delay, TimeUnit.MILLISECONDS);
        });
    }

    private void moveWithFallback(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return;
        } catch (AccessDeniedException | AtomicMoveNotSupportedException | UnsupportedOperationException noAtomic) {
            // Atomic replace was refused. Try a plain replace move first; only if
            // that is also denied fall through to delete-then-rename.
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (AccessDeniedException stillDenied) {
                // fallthrough
            }
        }
        // This last fallback leaves a short window where no target file exists; a crash there
        // loses the saved wall until the tmp file is recovered.
        Files.deleteIfExists(target);
        Files.move(tmp, target);
    }

    public void saveAll() {
        for (Wall w : walls.values()) save(w);
    }

    public boolean delete(String name) {
        Wall w = walls.remove(name.toLowerCase());
        if (w == null) return false;
        // A save still scheduled for this wall would write the file back after the delete.
        var pending = pendingAsync.remove(name.toLowerCase());
        if (pending != null) pending.cancel(false);
        // Deleting under the same per-name lock as save() keeps a concurrent write from recreating
        // the file mid-delete.
        Object lock = saveLocks.computeIfAbsent(name.toLowerCase(), k -> new Object());
        synchronized (lock) {
            try {
                Files.deleteIfExists(dir.resolve(w.name() + ".json"));
                Files.deleteIfExists(dir.resolve(w.name() + ".json.tmp"));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to delete wall file " + w.name(), e);
            }
        }
        saveLocks.remove(name.toLowerCase());
        return true;
    }

    /** Shut down the async save executor. Awaits pending tasks briefly. */
    public void shutdown() {
        // Tasks already queued still run; any still unfinished after five seconds are cancelled,
        // so their pending saves are lost.
        saveExecutor.shutdown();
        try {
            if (!saveExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            saveExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Back-fill EntityRef.frameEnd on legacy walls (schemaVersion below 2)
     * with the index of the wall's last frame.
     */
    private static void migrateV1EntityRefs(Wall w) {
        if (w.entities().isEmpty()) return;
        // An empty wall gives lastFrame 0; a wall with 10 frames gives 9.
        int lastFrame = Math.max(0, w.frameCount() - 1);
        for (Wall.EntityRef ref : w.entities()) {
            ref.frameEnd(lastFrame);
        }
    }

    /** Read just the schemaVersion field; -1 if it is absent. */
    public int inspectSchema(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            var o = JsonParser.parseReader(r).getAsJsonObject();
            // Unlike loadAll, an absent field reports -1 rather than 1.
            return o.has("schemaVersion") ? o.get("schemaVersion").getAsInt() : -1;
        }
    }

}
