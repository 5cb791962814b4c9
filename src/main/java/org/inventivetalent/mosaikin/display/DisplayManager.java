/*
 * Spawns, tracks and repositions the ItemDisplay entities that draw a wall's grid of head skins,
 * plus one optional bezel display per wall. The in-memory displaysByWall map links each wall's
 * packed lifetime keys (col, row, frameStart) to entity UUIDs. Wall.entities() holds the persisted
 * EntityRefs, whose UUIDs are rewritten whenever a display is spawned or adopted. spawn and
 * rehydrate both seed refs when the list is empty, match each frame-0 ref to its root chunk, then
 * spawn or re-stamp a display for it. The transform, face-rotation and lookup methods read only
 * the map, so they do nothing for a wall until spawn, rehydrate or spawnLifetime has filled its
 * entry.
 */
package org.inventivetalent.mosaikin.display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.inventivetalent.mosaikin.config.PluginConfig;
import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Every edit to a wall's entities() list in this class synchronizes on the Wall instance; the
 * displaysByWall map has no lock.
 */
public final class DisplayManager {

	private final Plugin plugin;
	private final PluginConfig config;
	private final HeadItemFactory headFactory = new HeadItemFactory();
	/**
	 * Outer key is the lowercased wall name; inner key is lifetimeKey(col, row, frameStart). spawn
	 * and rehydrate add only frame-0 lifetimes here; spawnLifetime can add lifetimes for other
	 * frames.
	 */
	private final Map<String, Map<Long, UUID>> displaysByWall = new HashMap<>();
	private static final String WALL_TAG_PREFIX = "mosaikin_wall_";
	private static final String BEZEL_TAG_PREFIX = "mosaikin_bezel_";

	public DisplayManager(Plugin plugin, PluginConfig config) {
		this.plugin = plugin;
		this.config = config;
	}

	public HeadItemFactory headFactory() {
		return headFactory;
	}

	/**
	 * The tag marks a wall's cell displays so chunk scans can find them, e.g. wall "Lobby" gives
	 * "mosaikin_wall_lobby".
	 */
	private static String wallTag(Wall wall) {
		return WALL_TAG_PREFIX + wall.name().toLowerCase();
	}

	/**
	 * A separate prefix keeps the bezel apart from cell displays in scans, e.g.
	 * "mosaikin_bezel_lobby".
	 */
	private static String bezelTag(Wall wall) {
		return BEZEL_TAG_PREFIX + wall.name().toLowerCase();
	}

	public void spawn(Wall wall) {
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) {
			plugin.getLogger().warning("World not loaded for wall " + wall.name() + ": " + wall.worldName());
			return;
		}

		// Clears tracked, persisted, tagged and bezel displays first, so calling spawn again does
		// not stack duplicates.
		despawn(wall);

		Map<Long, UUID> map = new HashMap<>();
		WallGeometry geometry = new WallGeometry(wall);
		Location origin = geometry.origin(world);
		// Index of the final frame, floored at 0: frameCount 5 gives 4, and frameCount 0 gives 0.
		int lastFrame = Math.max(0, wall.frameCount() - 1);

		synchronized (wall) {
			// Seeds only when no lifetimes exist, so persisted refs, including later-frame ones,
			// are kept as they are.
			if (wall.entities().isEmpty()) {
				seedLifetimesFromChunks(wall, lastFrame);
			}
		}

		// Built outside the lock. It maps each ref's lifetime key to the chunk at that cell and
		// its start frame.
		Map<Long, Chunk> rootChunks = indexLifetimeRootChunks(wall);

		synchronized (wall) {
			for (int i = 0; i < wall.entities().size(); i++) {
				Wall.EntityRef ref = wall.entities().get(i);
				// Only lifetimes starting at frame 0 get a display here; later lifetimes are left
				// for spawnLifetime.
				if (ref.frameStart() != 0) continue;
				Chunk root = rootChunks.get(lifetimeKey(ref.col(), ref.row(), ref.frameStart()));
				// Refs with no matching chunk or head keep their old UUID and get no display.
				if (root == null || root.head() == null) continue;
				ItemDisplay d = spawnOne(world, origin, wall, geometry, root.head(), root);
				if (d != null) {
					map.put(lifetimeKey(ref.col(), ref.row(), ref.frameStart()), d.getUniqueId());
					// Replaces the ref rather than editing it, swapping the seeded placeholder
					// UUID for the real entity's UUID.
					wall.entities().set(i, new Wall.EntityRef(ref.col(), ref.row(), ref.spanCols(), ref.spanRows(), ref.frameStart(), ref.frameEnd(), d.getUniqueId()));
				}
			}
		}

		// Stored after the loop. Because despawn already removed the old entry, this replaces the
		// wall's index.
		displaysByWall.put(wall.name().toLowerCase(), map);

		if (wall.prettyEdgeEnabled()) spawnBezel(wall, world, geometry);
	}

	public void spawnBezel(Wall wall) {
		// Spawns only the bezel, without a full respawn of the wall. Does
		// nothing if the world is unknown or not loaded.
		if (wall.worldName() == null) return;
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return;
		spawnBezel(wall, world, new WallGeometry(wall));
	}

	private void spawnBezel(Wall wall, World world, WallGeometry geometry) {
		HeadSkin bezelHead = wall.prettyEdgeHeadSkin();
		// The bezel needs a finished skin with texture data. Otherwise the method leaves any
		// existing bezel alone and spawns nothing.
		if (bezelHead == null || bezelHead.state() != SkinState.COMPLETED || bezelHead.textureValue() == null) {
			// Bezel skin not available yet; nothing to spawn.
			return;
		}

		// Clears any earlier bezel, whether tracked or only tagged, so the wall keeps at most one.
		despawnBezel(wall);

		Location origin = geometry.origin(world);
		double thickness = wall.effectivePrettyEdgeThickness(config.prettyEdgeThickness());
		WallGeometry.BezelTransform bt = geometry.bezelTransform(thickness, config.prettyEdgeDepth());

		try {
			String tag = bezelTag(wall);
			@SuppressWarnings("deprecation")
			ItemDisplay d = world.spawn(origin, ItemDisplay.class, disp -> {
				disp.setItemStack(headFactory.build(bezelHead));
				disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
				disp.setBillboard(Display.Billboard.FIXED);
				// Divides the configured range by 64 and floors it at 1.0, e.g. 128 gives 2.0 and
				// 32 gives 1.0.
				disp.setViewRange(Math.max(1.0f, config.displayViewRange() / 64.0f));
				// Persistent displays are saved with their chunks, which is why rehydrate must
				// find them again by UUID or tag.
				disp.setPersistent(true);
				disp.setTeleportDuration(0);
				disp.addScoreboardTag(tag);
				disp.setInterpolationDelay(0);
				disp.setInterpolationDuration(0);
				disp.setTransformation(new Transformation(
						bt.translation(),
						bt.leftRotation(),
						bt.scale(),
						bt.rightRotation()
				));
			});
			// If the spawn throws, this is skipped. prettyEdgeEntity stays null because
			// despawnBezel already cleared it, and rehydrateBezel reads that null as a failed
			// respawn.
			wall.prettyEdgeEntity(d.getUniqueId());
		} catch (Throwable t) {
			plugin.getLogger().log(Level.WARNING, "Failed to spawn bezel entity for wall " + wall.name(), t);
		}
	}

	public void despawnBezel(Wall wall) {
		// Removes the display by stored UUID first, then sweeps by tag so that untracked copies
		// inside the wall's chunks go too.
		UUID bezelId = wall.prettyEdgeEntity();
		if (bezelId != null) {
			Entity e = findEntity(wall, bezelId);
			if (e != null) e.remove();
			wall.prettyEdgeEntity(null);
		}

		if (wall.worldName() == null) return;
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return;

		// bounds holds the chunk range as [minX, minZ, maxX, maxZ], matching the loop limits
		// below.
		int[] bounds = WallGeometry.chunkBounds(wall);
		// Loads each chunk before scanning it, so displays in unloaded chunks are included.
		forceLoadWallChunks(world, bounds);
		String tag = bezelTag(wall);

		for (int cx = bounds[0]; cx <= bounds[2]; cx++) {
			for (int cz = bounds[1]; cz <= bounds[3]; cz++) {
				for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
					if (!(e instanceof ItemDisplay)) continue;
					if (!e.getScoreboardTags().contains(tag)) continue;
					e.remove();
				}
			}
		}
	}

	// Seeds one lifetime per cell from the frame-0 chunks, spanning up to the
	// last frame, each with a fresh placeholder UUID.
	private static void seedLifetimesFromChunks(Wall wall, int lastFrame) {
		// putIfAbsent keeps the first frame-0 chunk met for each cell, following the order of
		// headSkins and their chunks.
		Map<Long, Chunk> byCell = new HashMap<>();
		for (HeadSkin h : wall.headSkins()) {
			for (Chunk c : h.chunks()) {
				if (c.frameIndex() != 0) continue;
				byCell.putIfAbsent(key(c.col(), c.row()), c);
			}
		}
		// Makes one ref per cell spanning frames 0..lastFrame; the random UUID is replaced once a
		// display is spawned.
		for (Chunk c : byCell.values()) {
			wall.entities().add(new Wall.EntityRef(
					c.col(),
					c.row(),
					c.spanCols(),
					c.spanRows(),
					0,
					lastFrame,
					UUID.randomUUID()
			));
		}
	}

	/**
	 * Results are keyed by lifetimeKey, while the lookup table uses cellFrameKey. The two layouts
	 * differ and are never mixed in one map.
	 */
	private static Map<Long, Chunk> indexLifetimeRootChunks(Wall wall) {
		Map<Long, Chunk> out = new HashMap<>();
		Map<Long, Chunk> byCellFrame = new HashMap<>();
		for (HeadSkin h : wall.headSkins()) {
			for (Chunk c : h.chunks()) {
				long k = cellFrameKey(c.col(), c.row(), c.frameIndex());
				// put keeps the last chunk seen for a repeated cell and frame, unlike
				// spawnLifetime's search, which keeps the first.
				byCellFrame.put(k, c);
			}
		}
		for (Wall.EntityRef ref : wall.entities()) {
			Chunk c = byCellFrame.get(cellFrameKey(ref.col(), ref.row(), ref.frameStart()));
			if (c != null) out.put(lifetimeKey(ref.col(), ref.row(), ref.frameStart()), c);
		}
		return out;
	}

	private static long cellFrameKey(int col, int row, int frame) {
		// Packs a 16-bit col at bit 40, a 16-bit row at bit 24 and a 24-bit frame. For (3, 2, 1)
		// the result is (3<<40)|(2<<24)|1; col -1 becomes 0xFFFF.
		return ((col & 0xFFFFL) << 40) | ((row & 0xFFFFL) << 24) | (frame & 0xFFFFFFL);
	}

	private static void stampInitialTransform(
			ItemDisplay d,
			Location origin,
			Vector3f localT,
			Quaternionf wallRot,
			Vector3f scale,
			Quaternionf faceRot
	) {
		// Pin interpolation to 0/0 before changing the transform so the client
		// applies the new state directly instead of blending from a stale one.
		d.setInterpolationDelay(0);
		d.setInterpolationDuration(0);
		d.setTransformation(new Transformation(localT, wallRot, scale, faceRot));
		// The transformation is relative to the entity's position, so teleporting to the origin
		// resets any drift and puts the stamped offset back in place.
		d.teleport(origin);
	}

	/**
	 * The chunk's span sets the display's scale and offset; for example, a 2x2 chunk covers four
	 * grid cells from its own col and row. Returns null on any failure, and callers treat null as
	 * "no display".
	 */
	private ItemDisplay spawnOne(World world, Location origin, Wall wall, WallGeometry geometry, HeadSkin head, Chunk chunk) {
		try {
			int sc = chunk.spanCols();
			int sr = chunk.spanRows();

			final Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
			final Quaternionf wallRot = geometry.wallRotation();
			// Each chunk's face picks the right-hand rotation, which is applied after scale in the
			// Transformation.
			final Quaternionf faceRot = FaceRotations.of(chunk.face());
			final Vector3f localT = geometry.translationForRegion(
					chunk.col(),
					chunk.row(),
					sc, sr,
					faceRot, scale
			);

			// Everything is set inside the spawn consumer so the display
			// appears in its final state with no interpolation.
			@SuppressWarnings("deprecation")
			ItemDisplay d = world.spawn(origin, ItemDisplay.class, disp -> {
				disp.setItemStack(headFactory.build(head));
				disp.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
				disp.setBillboard(Display.Billboard.FIXED);
				disp.setViewRange(Math.max(1.0f, config.displayViewRange() / 64.0f));
				disp.setPersistent(true);
				disp.setTeleportDuration(0);
				disp.addScoreboardTag(wallTag(wall));
				disp.setInterpolationDelay(0);
				disp.setInterpolationDuration(0);
				disp.setTransformation(new Transformation(localT, wallRot, scale, faceRot));
			});
			return d;
		} catch (Throwable t) {
			plugin.getLogger().log(Level.WARNING, "Failed to spawn ItemDisplay for wall " + wall.name() + " at (" + chunk.col() + "," + chunk.row() + ")", t);
			return null;
		}
	}

	/**
	 * Removes displays in four passes: the tracked map, every persisted ref UUID, a chunk scan for
	 * tagged or head-at-origin displays, and the bezel. The refs themselves stay in entities().
	 */
	public void despawn(Wall wall) {
		Map<Long, UUID> map = displaysByWall.remove(wall.name().toLowerCase());
		if (map != null) {
			for (UUID id : map.values()) {
				Entity e = findEntity(wall, id);
				if (e != null) e.remove();
			}
		}

		synchronized (wall) {
			for (Wall.EntityRef ref : wall.entities()) {
				// Seeded placeholder UUIDs match no entity, so findEntity returns null for them
				// after its world scan.
				Entity e = findEntity(wall, ref.entityUuid());
				if (e != null) e.remove();
			}
		}

		removeTaggedOrphans(wall);
		despawnBezel(wall);
	}

	/**
	 * Uses isWallEntity, so an untagged player-head display sitting at the wall origin is removed
	 * too, not only tagged ones.
	 */
	public void removeTaggedOrphans(Wall wall) {
		if (wall.worldName() == null) return;
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return;

		int[] bounds = WallGeometry.chunkBounds(wall);
		forceLoadWallChunks(world, bounds);

		String tag = wallTag(wall);
		// The origin feeds the fallback position check in isWallEntity.
		Location origin = new WallGeometry(wall).origin(world);

		for (int cx = bounds[0]; cx <= bounds[2]; cx++) {
			for (int cz = bounds[1]; cz <= bounds[3]; cz++) {
				for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
					if (!(e instanceof ItemDisplay display)) continue;
					if (!isWallEntity(display, tag, origin)) continue;
					display.remove();
				}
			}
		}
	}

	/**
	 * Removes only entities the map still tracks. It does no chunk scan, clears no refs and
	 * touches no bezel UUID, so rehydrate can adopt leftovers later.
	 */
	public void despawnAll() {
		for (Map<Long, UUID> map : displaysByWall.values()) {
			for (UUID id : map.values()) {
				Entity e = Bukkit.getEntity(id);
				if (e != null) e.remove();
			}
		}
		displaysByWall.clear();
	}

	// Re-acquire live ItemDisplay handles for a wall, e.g. after a server restart,
	// when the in-memory displaysByWall map is empty or stale.
	// Prefers the entity UUID persisted on EntityRef.entityUuid(), matched against
	// the wall's ItemDisplays found by a chunk scan (scoreboard tag, or a player head
	// at the wall origin). Scanned displays not claimed by any ref are culled.
	//
	// Also re-spawns ItemDisplays for any frame-0 EntityRef whose entity is missing.
	//
	// Returns true if the wall's refs or bezel changed and should be saved.
	public boolean rehydrate(Wall wall) {
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) {
			plugin.getLogger().warning("World not loaded for wall " + wall.name() + ": " + wall.worldName() + " \u2014 skipping rehydrate.");
			return false;
		}

		int[] bounds = WallGeometry.chunkBounds(wall);
		forceLoadWallChunks(world, bounds);

		WallGeometry geometry = new WallGeometry(wall);
		Location origin = geometry.origin(world);
		String tag = wallTag(wall);
		String bezelTag = bezelTag(wall);

		// Snapshot the wall's ItemDisplays within its chunk bounds once.
		Map<UUID, ItemDisplay> existingByUuid = new HashMap<>();
		// Scans once, up front; every later lookup and the cull step below use this snapshot.
		for (int cx = bounds[0]; cx <= bounds[2]; cx++) {
			for (int cz = bounds[1]; cz <= bounds[3]; cz++) {
				for (Entity e : world.getChunkAt(cx, cz).getEntities()) {
					if (!(e instanceof ItemDisplay display)) continue;
					if (!isWallEntity(display, tag, origin)) continue;
					// The bezel also holds a head at the origin; rehydrateBezel looks after it.
					if (display.getScoreboardTags().contains(bezelTag)) continue;
					existingByUuid.put(display.getUniqueId(), display);
				}
			}
		}

		int lastFrame = Math.max(0, wall.frameCount() - 1);
		synchronized (wall) {
			if (wall.entities().isEmpty()) {
				seedLifetimesFromChunks(wall, lastFrame);
			}
		}

		Map<Long, Chunk> rootChunks = indexLifetimeRootChunks(wall);
		boolean mutated = false;
		Map<Long, UUID> liveMap = new HashMap<>();

		synchronized (wall) {
			// The list is rebuilt in full. Later-frame refs pass through unchanged, frame-0 refs
			// are re-pointed at a live display, and frame-0 refs without a root chunk or display
			// are dropped.
			List<Wall.EntityRef> nextRefs = new ArrayList<>(wall.entities().size());
			for (Wall.EntityRef ref : wall.entities()) {
				long lk = lifetimeKey(ref.col(), ref.row(), ref.frameStart());
				// Only frameStart=0 refs own ItemDisplays - everything else
				// is kept as-is and is not a rehydrate target.
				if (ref.frameStart() != 0) {
					nextRefs.add(ref);
					continue;
				}

				Chunk root = rootChunks.get(lk);
				if (root == null || root.head() == null) {
					// No root chunk or head for this lifetime: drop the ref.
					mutated = true;
					continue;
				}

				ItemDisplay live = null;
				UUID storedId = ref.entityUuid();
				if (storedId != null) {
					ItemDisplay candidate = existingByUuid.get(storedId);
					// The stored UUID is reused only if the scan saw that entity and it is still
					// valid; otherwise a fresh display is spawned.
					if (candidate != null && candidate.isValid()) {
						live = candidate;
					}
				}
				if (live == null) {
					// If spawnOne fails it returns null; the ref is then dropped further down and
					// mutated is already true.
					live = spawnOne(world, origin, wall, geometry, root.head(), root);
					mutated = true;
				} else {
					// Re-stamp the existing display with its current transform,
					// pinning interpolation to 0/0 first (see stampInitialTransform).
					int sc = root.spanCols();
					int sr = root.spanRows();
					Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
					Quaternionf wallRot = geometry.wallRotation();
					Quaternionf faceRot = FaceRotations.of(root.face());
					Vector3f localT = geometry.translationForRegion(
							ref.col(),
							ref.row(),
							sc, sr,
							faceRot, scale
					);
					// Geometry is recomputed from the current wall, so an adopted display is moved
					// to the current layout rather than keeping its saved transform.
					stampInitialTransform(live, origin, localT, wallRot, scale, faceRot);
					if (!live.getScoreboardTags().contains(tag)) {
						live.addScoreboardTag(tag);
					}
				}

				// Skipping here removes the ref whose spawn failed.
				if (live == null) continue;
				liveMap.put(lk, live.getUniqueId());

				// Keep the ref's UUID in sync with the display actually in use.
				nextRefs.add(new Wall.EntityRef(
						ref.col(),
						ref.row(),
						ref.spanCols(),
						ref.spanRows(),
						ref.frameStart(),
						ref.frameEnd(),
						live.getUniqueId()
				));
			}
			// Catches drops even when no spawn happened, e.g. three refs in and two out.
			if (wall.entities().size() != nextRefs.size()) mutated = true;
			wall.entities().clear();
			// Refilled in place, so anyone else holding the same list object sees the new refs.
			wall.entities().addAll(nextRefs);
		}

		// displaysByWall now mirrors the rebuilt wall.entities() - every entry has
		// a verified live display.
		displaysByWall.put(wall.name().toLowerCase(), liveMap);

		// Remove scanned wall displays that no lifetime ref claims.
		Set<UUID> liveIds = new HashSet<>(liveMap.values());
		int culled = 0;
		// Any scanned display whose UUID no kept ref claims is removed, including duplicates left
		// by earlier spawns.
		for (Map.Entry<UUID, ItemDisplay> entry : existingByUuid.entrySet()) {
			if (liveIds.contains(entry.getKey())) continue;
			entry.getValue().remove();
			culled++;
		}
		if (culled > 0) {
			plugin.getLogger().info("Culled " + culled + " orphan ItemDisplay(s) for wall " + wall.name() + ".");
		}

		if (wall.prettyEdgeEnabled()) {
			// Ored in, so a bezel respawn also marks the wall for saving.
			mutated |= rehydrateBezel(wall, world, new WallGeometry(wall));
		}

		return mutated;
	}

	private boolean rehydrateBezel(Wall wall, World world, WallGeometry geometry) {
		HeadSkin bezelHead = wall.prettyEdgeHeadSkin();
		// With no finished skin it reports no change and leaves any existing bezel untouched.
		if (bezelHead == null || bezelHead.state() != SkinState.COMPLETED || bezelHead.textureValue() == null) {
			return false;
		}

		UUID storedId = wall.prettyEdgeEntity();
		if (storedId != null) {
			Entity candidate = findEntity(wall, storedId);
			// An existing bezel is re-stamped with the current bezel transform and kept; that
			// counts as no change.
			if (candidate instanceof ItemDisplay live && live.isValid()) {
				double thickness = wall.effectivePrettyEdgeThickness(config.prettyEdgeThickness());
				WallGeometry.BezelTransform bt = geometry.bezelTransform(thickness, config.prettyEdgeDepth());
				Location origin = geometry.origin(world);
				stampInitialTransform(live, origin, bt.translation(), bt.leftRotation(), bt.scale(), bt.rightRotation());
				if (!live.getScoreboardTags().contains(bezelTag(wall))) {
					live.addScoreboardTag(bezelTag(wall));
				}
				return false;
			}
		}
		// Bezel entity missing - respawn and tell the caller whether state changed.
		spawnBezel(wall, world, geometry);
		// Reports a change only when the respawn actually stored a new UUID.
		return wall.prettyEdgeEntity() != null;
	}

	private static boolean isWallEntity(ItemDisplay display, String tag, Location origin) {
		// Primary: scoreboard tag. Any display we stamped gets this on spawn.
		if (display.getScoreboardTags().contains(tag)) return true;

		// Fallback: any ItemDisplay holding a player head at our wall's
		// origin is treated as one of ours.
		Location loc = display.getLocation();
		// Each axis must match the origin within 1e-6, e.g. a display at x+0.5 fails this test.
		if (Math.abs(loc.getX() - origin.getX()) > 1e-6) return false;
		if (Math.abs(loc.getY() - origin.getY()) > 1e-6) return false;
		if (Math.abs(loc.getZ() - origin.getZ()) > 1e-6) return false;

		ItemStack stack = display.getItemStack();
		// A display at the origin counts as part of the wall only if it holds a player head.
		return stack != null && stack.getType() == Material.PLAYER_HEAD;
	}

	private static void forceLoadWallChunks(World world, int[] bounds) {
		for (int cx = bounds[0]; cx <= bounds[2]; cx++) {
			for (int cz = bounds[1]; cz <= bounds[3]; cz++) {
				// Errors are swallowed per chunk, so one chunk that fails to load does not stop
				// the rest.
				try {
					world.getChunkAt(cx, cz);
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Moves and rescales live displays to the current geometry over interpolationTicksOnRescale
	 * ticks. It keeps each display's existing face rotation and only recomputes scale and offset.
	 */
	public void applyTransformUpdate(Wall wall) {
		Map<Long, UUID> map = displaysByWall.get(wall.name().toLowerCase());
		if (map == null) return;
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return;

		WallGeometry geometry = new WallGeometry(wall);
		Location origin = geometry.origin(world);
		Quaternionf wallRot = geometry.wallRotation();

		Map<Long, Wall.EntityRef> refs = indexEntitiesByLifetime(wall);
		Map<Long, Chunk> rootChunks = indexLifetimeRootChunks(wall);

		for (Map.Entry<Long, UUID> entry : map.entrySet()) {
			Entity e = Bukkit.getEntity(entry.getValue());
			if (!(e instanceof ItemDisplay display)) continue;

			int col = kCol(entry.getKey());
			int row = kRow(entry.getKey());

			int sc = 1;
			int sr = 1;

			Wall.EntityRef ref = refs.get(entry.getKey());
			// Span comes first from a multi-cell ref, then from the root chunk, then defaults to
			// 1x1. A 1x1 ref whose root chunk is 2x2 therefore uses 2x2.
			if (ref != null && (ref.spanCols() > 1 || ref.spanRows() > 1)) {
				sc = ref.spanCols();
				sr = ref.spanRows();
			} else {
				Chunk root = rootChunks.get(entry.getKey());
				if (root != null) {
					sc = root.spanCols();
					sr = root.spanRows();
				}
			}

			Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
			Transformation current = display.getTransformation();
			// The face rotation is read back from the entity rather than from the chunk, so
			// applyFaceRotations is the way to change it.
			Quaternionf faceRot = current.getRightRotation();
			Vector3f localT = geometry.translationForRegion(col, row, sc, sr, faceRot, scale);

			display.setInterpolationDelay(0);
			display.setInterpolationDuration(config.interpolationTicksOnRescale());
			display.setTransformation(new Transformation(localT, wallRot, scale, faceRot));
			// Teleports after setting the transform so that a moved wall origin carries the
			// display with it.
			display.teleport(origin);
		}

		// The bezel is only moved if its UUID is stored and Bukkit can currently resolve it.
		if (wall.prettyEdgeEnabled() && wall.prettyEdgeEntity() != null) {
			Entity e = Bukkit.getEntity(wall.prettyEdgeEntity());
			if (e instanceof ItemDisplay bezel) {
				double thickness = wall.effectivePrettyEdgeThickness(config.prettyEdgeThickness());
				WallGeometry.BezelTransform bt = geometry.bezelTransform(thickness, config.prettyEdgeDepth());
				bezel.setInterpolationDelay(0);
				bezel.setInterpolationDuration(config.interpolationTicksOnRescale());
				bezel.setTransformation(new Transformation(
						bt.translation(),
						bt.leftRotation(),
						bt.scale(),
						bt.rightRotation()
				));
				bezel.teleport(origin);
			}
		}
	}

	private static Map<Long, Wall.EntityRef> indexEntitiesByLifetime(Wall wall) {
		Map<Long, Wall.EntityRef> out = new HashMap<>();
		for (Wall.EntityRef ref : wall.entities()) {
			// If two refs share a lifetime key, the later one wins.
			out.put(lifetimeKey(ref.col(), ref.row(), ref.frameStart()), ref);
		}
		return out;
	}

	/**
	 * Re-reads each root chunk's face and snaps to it with zero interpolation. Unlike
	 * applyTransformUpdate, it does not teleport the display.
	 */
	public void applyFaceRotations(Wall wall) {
		Map<Long, UUID> map = displaysByWall.get(wall.name().toLowerCase());
		if (map == null) return;

		Map<Long, Chunk> rootChunks = indexLifetimeRootChunks(wall);
		WallGeometry geometry = new WallGeometry(wall);
		Quaternionf wallRot = geometry.wallRotation();

		for (Map.Entry<Long, UUID> entry : map.entrySet()) {
			Entity e = Bukkit.getEntity(entry.getValue());
			if (!(e instanceof ItemDisplay display)) continue;

			Chunk chunk = rootChunks.get(entry.getKey());
			// Entries whose ref or chunk is gone are skipped.
			if (chunk == null) continue;

			int sc = chunk.spanCols();
			int sr = chunk.spanRows();
			Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
			Quaternionf faceRot = FaceRotations.of(chunk.face());
			Vector3f localT = geometry.translationForRegion(
					kCol(entry.getKey()),
					kRow(entry.getKey()),
					sc, sr,
					faceRot, scale
			);
			display.setInterpolationDelay(0);
			display.setInterpolationDuration(0);
			display.setTransformation(new Transformation(localT, wallRot, scale, faceRot));
		}
	}

	/**
	 * Ignores frameStart. When several lifetimes share a cell, the result is whichever entry
	 * HashMap iteration reaches first.
	 */
	public ItemDisplay findDisplay(Wall wall, int col, int row) {
		Map<Long, UUID> map = displaysByWall.get(wall.name().toLowerCase());
		if (map == null) return null;
		for (Map.Entry<Long, UUID> entry : map.entrySet()) {
			if (kCol(entry.getKey()) != col || kRow(entry.getKey()) != row) continue;
			Entity e = Bukkit.getEntity(entry.getValue());
			if (e instanceof ItemDisplay display) return display;
		}
		return null;
	}

	/**
	 * Returns the already tracked display if it is still valid. Otherwise it spawns one from the
	 * first chunk matching the ref's cell and start frame, and records its UUID in both the map
	 * and the matching ref.
	 */
	public ItemDisplay spawnLifetime(Wall wall, Wall.EntityRef ref) {
		String name = wall.name().toLowerCase();
		Map<Long, UUID> map = displaysByWall.computeIfAbsent(name, k -> new HashMap<>());
		long lk = lifetimeKey(ref.col(), ref.row(), ref.frameStart());
		UUID existing = map.get(lk);
		if (existing != null) {
			Entity e = Bukkit.getEntity(existing);
			// A stale UUID falls through to a fresh spawn, which overwrites the map slot.
			if (e instanceof ItemDisplay disp && disp.isValid()) return disp;
		}

		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return null;
		WallGeometry geometry = new WallGeometry(wall);
		Location origin = geometry.origin(world);

		Chunk root = null;
		for (HeadSkin h : wall.headSkins()) {
			for (Chunk c : h.chunks()) {
				if (c.col() != ref.col() || c.row() != ref.row()) continue;
				if (c.frameIndex() != ref.frameStart()) continue;
				root = c;
				break;
			}
			if (root != null) break;
		}
		if (root == null || root.head() == null) return null;

		ItemDisplay d = spawnOne(world, origin, wall, geometry, root.head(), root);
		if (d == null) return null;
		// The map is updated even if no ref in entities() matches; the loop below then changes
		// nothing.
		map.put(lk, d.getUniqueId());

		synchronized (wall) {
			for (int i = 0; i < wall.entities().size(); i++) {
				Wall.EntityRef r = wall.entities().get(i);
				if (r.col() != ref.col() || r.row() != ref.row() || r.frameStart() != ref.frameStart()) continue;
				wall.entities().set(i, new Wall.EntityRef(r.col(), r.row(), r.spanCols(), r.spanRows(), r.frameStart(), r.frameEnd(), d.getUniqueId()));
				break;
			}
		}
		return d;
	}

	// Despawn the entity for the given lifetime (if live) and clear its map slot
	// so a subsequent spawnLifetime(wall, ref) call spawns fresh. Also gives the
	// matching EntityRef a new random UUID.
	public void despawnLifetime(Wall wall, Wall.EntityRef ref) {
		String name = wall.name().toLowerCase();
		Map<Long, UUID> map = displaysByWall.get(name);
		// If the wall was never indexed, it returns early and leaves both the entity and the ref
		// untouched.
		if (map == null) return;

		long lk = lifetimeKey(ref.col(), ref.row(), ref.frameStart());
		// The slot is freed at once, so a spawnLifetime call during the two-tick delay spawns a
		// new display rather than reusing the dying one.
		UUID uuid = map.remove(lk);

		// Shrink the display over a 1-tick interpolation, then remove it
		// 2 ticks later so the shrink is visible on the client.
		if (uuid != null) {
			Entity live = Bukkit.getEntity(uuid);
			if (live instanceof ItemDisplay disp) {
				Transformation t = disp.getTransformation();
				disp.setInterpolationDelay(0);
				// The display shrinks to scale 0.1 over one tick, keeping its translation and
				// rotations.
				disp.setInterpolationDuration(1);
				disp.setTransformation(new Transformation(
						t.getTranslation(),
						t.getLeftRotation(),
						new Vector3f(0.1f, 0.1f, 0.1f),
						t.getRightRotation()
				));
			}
			// Looked up again by UUID when the task runs, so an entity already gone is skipped.
			Bukkit.getScheduler().runTaskLater(plugin, () -> {
				Entity e = Bukkit.getEntity(uuid);
				if (e != null) e.remove();
			}, 2L);
		}

		// Replace the entityUuid on the matching EntityRef right away so it no
		// longer points at the display being removed.
		synchronized (wall) {
			for (int i = 0; i < wall.entities().size(); i++) {
				Wall.EntityRef r = wall.entities().get(i);
				if (r.col() != ref.col() || r.row() != ref.row() || r.frameStart() != ref.frameStart()) continue;
				// A random UUID matches no entity, so later scans and rehydrate will not adopt the
				// display being removed.
				wall.entities().set(i, new Wall.EntityRef(r.col(), r.row(), r.spanCols(), r.spanRows(), r.frameStart(), r.frameEnd(), UUID.randomUUID()));
				break;
			}
		}
	}

	/**
	 * Requires an exact lifetime match. On a miss it rebuilds the whole wall's index once and
	 * retries; the rebuild can also drop entries for other lifetimes.
	 */
	public ItemDisplay findDisplay(Wall wall, int col, int row, int frameStart) {
		long lk = lifetimeKey(col, row, frameStart);
		Map<Long, UUID> map = displaysByWall.get(wall.name().toLowerCase());
		UUID id = map == null ? null : map.get(lk);
		if (id != null) {
			Entity e = Bukkit.getEntity(id);
			if (e instanceof ItemDisplay d && d.isValid()) return d;
		}
		// Map entry missing or stale: rebuild the wall's index from the
		// tagged displays inside its bounding box and look again.
		refreshIndexByAabb(wall);
		map = displaysByWall.get(wall.name().toLowerCase());
		id = map == null ? null : map.get(lk);
		if (id == null) return null;
		Entity e = Bukkit.getEntity(id);
		return e instanceof ItemDisplay d && d.isValid() ? d : null;
	}

	// Rebuilds the wall's display index from tagged ItemDisplays inside the wall's
	// bounding box, keyed by (col, row, frameStart) of the EntityRef whose UUID
	// matches, so the index stays in sync with wall.entities().
	private void refreshIndexByAabb(Wall wall) {
		World world = Bukkit.getWorld(wall.worldName());
		if (world == null) return;
		String tag = wallTag(wall);
		BoundingBox bbox = new WallGeometry(wall).worldBoundingBox(world);

		// Snapshot UUID->key from wall.entities() under the lock.
		Map<UUID, Long> refByUuid = new HashMap<>();
		synchronized (wall) {
			for (Wall.EntityRef ref : wall.entities()) {
				// Seeded or reset placeholder UUIDs go into this map but match no entity.
				refByUuid.put(ref.entityUuid(), lifetimeKey(ref.col(), ref.row(), ref.frameStart()));
			}
		}

		Map<Long, UUID> fresh = new HashMap<>();
		for (Entity e : world.getNearbyEntities(bbox, en ->
				en instanceof ItemDisplay && en.getScoreboardTags().contains(tag))) {
			Long lk = refByUuid.get(e.getUniqueId());
			if (lk != null) {
				fresh.put(lk, e.getUniqueId());
			}
		}
		// Written even when empty, so after a refresh an unmatched wall has an empty index rather
		// than none.
		displaysByWall.put(wall.name().toLowerCase(), fresh);
	}

	// All live ItemDisplays tracked for the given wall.
	public List<ItemDisplay> displaysOf(Wall wall) {
		Map<Long, UUID> map = displaysByWall.get(wall.name().toLowerCase());
		// Returns an empty list for an untracked wall; entities that no longer resolve are left
		// out.
		List<ItemDisplay> list = new ArrayList<>();
		if (map == null) return list;
		for (UUID id : map.values()) {
			Entity e = Bukkit.getEntity(id);
			if (e instanceof ItemDisplay d) list.add(d);
		}
		return list;
	}

	// Looks the entity up via Bukkit.getEntity first; if that fails, scans all
	// entities of the wall's world for the UUID.
	private Entity findEntity(Wall wall, UUID id) {
		if (id == null) return null;
		Entity e = Bukkit.getEntity(id);
		if (e != null) return e;
		String worldName = wall.worldName();
		if (worldName == null) return null;
		World world = Bukkit.getWorld(worldName);
		if (world == null) return null;
		for (Entity ent : world.getEntities()) {
			if (ent.getUniqueId().equals(id)) return ent;
		}
		return null;
	}

	private static long key(int col, int row) {
		// Puts col in the high 32 bits and row in the low 32, e.g. (1, 2) gives
		// 0x0000000100000002.
		return ((long) col << 32) | (row & 0xffffffffL);
	}

	// Packs a 16-bit col, a 16-bit row and a 32-bit frameStart.
	private static long lifetimeKey(int col, int row, int frameStart) {
		// For example, col 5, row 7, frame 0 gives 0x0005000700000000. Cols and rows outside
		// 0..65535 alias, e.g. -1 and 65535 give the same key.
		return ((long) (col & 0xffff) << 48)
				| ((long) (row & 0xffff) << 32)
				| (frameStart & 0xffffffffL);
	}

	private static int kCol(long k) {
		// Reverses lifetimeKey's col field as an unsigned value, so a col stored as -1 comes back
		// as 65535.
		return (int) ((k >> 48) & 0xffffL);
	}

	private static int kRow(long k) {
		// Reverses lifetimeKey's row field, reading bits 32 to 47 as an unsigned value.
		return (int) ((k >> 32) & 0xffffL);
	}
}
