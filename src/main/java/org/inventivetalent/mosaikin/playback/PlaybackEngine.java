package org.inventivetalent.mosaikin.playback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.inventivetalent.mosaikin.config.PluginConfig;
import org.inventivetalent.mosaikin.display.DisplayManager;
import org.inventivetalent.mosaikin.display.FaceRotations;
import org.inventivetalent.mosaikin.display.WallGeometry;
import org.inventivetalent.mosaikin.model.Chunk;
import org.inventivetalent.mosaikin.model.Frame;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Per-wall playback driver. For each animated wall it schedules a single repeating
 * task that:
 * <ul>
 *   <li>Advances every cell through the wall's frames,</li>
 *   <li>Updates the ItemStack on that cell's display entity,</li>
 *   <li>Reorients when the cell's face changes between frames, and</li>
 *   <li>Swaps display entities when a cell's {@link Wall.EntityRef} lifetime ends.</li>
 * </ul>
 * The engine can pause when no player is nearby, and does nothing while the wall is not playing.
 */
public final class PlaybackEngine implements Listener {

	private final Plugin plugin;
	private PluginConfig config;
	private final DisplayManager displays;

	/**
	 * Wall name (lowercased) to per-wall context.
	 */
	private final Map<String, Context> contexts = new HashMap<>();
	private BukkitTask proximityTask;
	/**
	 * Players who joined recently, mapped to their join timestamp.
	 */
	private final ConcurrentHashMap<UUID, Long> recentJoinTimestamps = new ConcurrentHashMap<>();

	public PlaybackEngine(Plugin plugin, PluginConfig config, DisplayManager displays) {
		this.plugin = plugin;
		this.config = config;
		this.displays = displays;
		Bukkit.getPluginManager().registerEvents(this, plugin);
		scheduleProximityTask();
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		recentJoinTimestamps.put(e.getPlayer().getUniqueId(), System.currentTimeMillis());
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		recentJoinTimestamps.remove(e.getPlayer().getUniqueId());
	}

	/**
	 * Applies a new config and reschedules the proximity task.
	 */
	public synchronized void reconfigure(PluginConfig newConfig) {
		this.config = newConfig;
		if (proximityTask != null) {
			proximityTask.cancel();
			proximityTask = null;
		}
		scheduleProximityTask();
		// Frame interval is checked per-tick; nothing else to rebuild.
	}

	/**
	 * Start or restart playback for the given wall. No-ops when the wall is static.
	 */
	public synchronized void start(Wall wall) {
		// Cancels any existing task for this wall first, so a wall never has two timers.
		stop(wall);
		if (!wall.isAnimated()) {
			return;
		}
		Context ctx = new Context(wall);
		ctx.indexChunks();
		ctx.initStates();
		// Sets proximity immediately instead of waiting for the first sweep period.
		ctx.hasNearbyPlayer = !config.pauseWhenNoNearbyPlayers() || anyPlayerWithin(ctx, proximityDistanceSquared());
		warnIfHighLoad(wall);
		// Tick every game tick; per-frame interval is enforced inside tick().
		final long periodTicks = 1L;
		ctx.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tick(ctx), 0L, periodTicks);
		// Keys are lowercased so start, stop and seek match wall names case-insensitively.
		contexts.put(wall.name().toLowerCase(), ctx);
	}

	public synchronized void stop(Wall wall) {
		Context ctx = contexts.remove(wall.name().toLowerCase());
		if (ctx != null && ctx.task != null) {
			ctx.task.cancel();
		}
	}

	public synchronized void stopAll() {
		for (Context c : contexts.values()) {
			if (c.task != null) {
				c.task.cancel();
			}
		}
		contexts.clear();
		if (proximityTask != null) {
			proximityTask.cancel();
			proximityTask = null;
		}
	}

	public synchronized void setSpeed(Wall wall, double speed) {
		// Floors speed at 0.01 so the delay division in tick() never divides by zero or a
		// negative.
		wall.playbackSpeed(Math.max(0.01, speed));
	}

	public synchronized void setPlaying(Wall wall, boolean playing) {
		wall.playing(playing);
	}

	/**
	 * Seek the wall to an absolute frame index and pause it.
	 * Rebuilds per-cell lifetime state from the new frame and re-applies the head and
	 * transformation in one pass — bypasses the normal forward-only advance.
	 */
	public synchronized void goToFrame(Wall wall, int frame) {
		if (!wall.isAnimated()) {
			return;
		}
		// floorMod wraps negative and oversized indices: frame -1 of 10 becomes 9, 23 becomes 3;
		// the max(1, ...) keeps a zero frame count from dividing by zero.
		int target = Math.floorMod(frame, Math.max(1, wall.frameCount()));
		// If currently playing, pause so the next regular tick doesn't immediately advance off this frame.
		wall.playing(false);
		// Seeking works without a running task: the context is created and stored, but no timer is
		// scheduled for it.
		Context ctx = contexts.get(wall.name().toLowerCase());
		if (ctx == null) {
			ctx = new Context(wall);
			ctx.indexChunks();
			ctx.initStates();
			contexts.put(wall.name().toLowerCase(), ctx);
		} else if (ctx.chunksByCellAndFrame.isEmpty()) {
			ctx.indexChunks();
			ctx.initStates();
		}
		WallGeometry geometry = ctx.geometry();
		World world = ctx.world;
		Location origin = world == null ? null : geometry.origin(world);
		Quaternionf wallRot = geometry.wallRotation();
		for (PlaybackState s : ctx.states.values()) {
			// Lifetime index BEFORE we mutate so swap logic is straightforward.
			int targetLtIdx = findLifetimeIndexCovering(ctx, s.col, s.row, target);
			Wall.EntityRef targetLt = targetLtIdx >= 0
					? ctx.lifetimesByCell.get((long) s.col << 32 | (s.row & 0xffffffffL)).get(targetLtIdx)
					: null;
			Wall.EntityRef currentLt = ctx.currentLifetime(s);
			// Lifetimes are compared by identity; when the cell changes entity, the new one is
			// spawned before the old one is removed, and all cached head, face, display and
			// duration state is cleared so the new entity is fully rewritten.
			if (currentLt != targetLt) {
				if (targetLt != null) {
					displays.spawnLifetime(wall, targetLt);
				}
				if (currentLt != null) {
					displays.despawnLifetime(wall, currentLt);
				}
				s.lifetimeIndex = targetLtIdx;
				s.currentHead = null;
				s.currentFace = null;
				s.cachedDisplay = null;
				s.currentInterpolationDuration = -1;
			}
			// Every cell's cursor moves to the target, also where the cell has nothing to show there.
			s.frameIndex = target;
			Chunk c = ctx.chunksByCellAndFrame.get(cellFrameKey(s.col, s.row, target));
			if (c == null) {
				continue;
			}
			ItemDisplay disp = resolveDisplay(wall, s, targetLt == null ? 0 : targetLt.frameStart());
			if (disp == null) {
				continue;
			}
			HeadSkin head = c.head();
			if (head != s.currentHead && head != null) {
				disp.setItemStack(displays.headFactory().build(head));
				s.currentHead = head;
			}
			Quaternionf face = FaceRotations.of(c.face());
			int sc = c.spanCols();
			int sr = c.spanRows();
			Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
			Vector3f localT = geometry.translationForRegion(s.col, s.row, sc, sr, face, scale);
			// A seek jumps without animation, so duration is forced to 0 and recorded, making the
			// next face change during playback re-set its own duration.
			disp.setInterpolationDelay(0);
			disp.setInterpolationDuration(0);
			s.currentInterpolationDuration = 0;
			disp.setTransformation(new Transformation(localT, wallRot, scale, face));
			// The entity is moved to the wall origin so the absolute transformation is applied
			// relative to it.
			if (origin != null) {
				disp.teleport(origin);
			}
			s.currentFace = c.face();
		}
	}

	/**
	 * Index of the lifetime ref in the per-cell list whose [frameStart, frameEnd] range covers
	 * {@code frame}, or -1 if no lifetime is alive at that frame.
	 */
	private static int findLifetimeIndexCovering(Context ctx, int col, int row, int frame) {
		long k = ((long) col << 32) | (row & 0xffffffffL);
		List<Wall.EntityRef> list = ctx.lifetimesByCell.get(k);
		if (list == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			Wall.EntityRef r = list.get(i);
			if (frame >= r.frameStart() && frame <= r.frameEnd()) {
				return i;
			}
		}
		return -1;
	}

	private void tick(Context ctx) {
		Wall wall = ctx.wall;
		if (!wall.playing()) {
			return;
		}
		// hasNearbyPlayer is written by the proximity sweep; it stays true from start() when
		// pausing is disabled.
		if (config.pauseWhenNoNearbyPlayers() && !ctx.hasNearbyPlayer) {
			return;
		}
		World world = ctx.world;
		if (world == null) {
			return;
		}
		// Skip the tick entirely when no chunk under the wall is currently loaded.
		if (!anyChunkLoaded(world, ctx.chunkBounds)) {
			return;
		}
		long nowMs = System.currentTimeMillis();
		// Iterate per-cell states; each has its own scheduled advance time so cells with
		// different per-frame delays don't have to share a single global cursor.
		for (PlaybackState s : ctx.states.values()) {
			// Missing entries default to 0, so a fresh state advances on its first playing tick.
			long advanceAt = ctx.nextAdvanceAt.getOrDefault(stateKey(s), 0L);
			if (nowMs < advanceAt) {
				continue;
			}
			advance(ctx, s);
			// advance() may have moved to the next frame; re-read the delay of the new current
			// frame so advancing onto a held frame correctly waits its longer duration.
			int nextIdx = s.frameIndex;
			// Delay is floored at 50 ms (one tick) and then divided by speed; e.g. 100 ms at speed
			// 4 gives 25, raised back to 50, so no cell advances more than once per tick.
			int delayMs = Math.max(50, wall.frames().get(nextIdx).delayMs());
			long scaled = Math.max(50L, (long) (delayMs / wall.playbackSpeed()));
			ctx.nextAdvanceAt.put(stateKey(s), nowMs + scaled);
		}
	}

	/**
	 * True if at least one chunk in the wall's chunk-bounds is currently loaded.
	 */
	private static boolean anyChunkLoaded(World world, int[] chunkBounds) {
		for (int cx = chunkBounds[0]; cx <= chunkBounds[2]; cx++) {
			for (int cz = chunkBounds[1]; cz <= chunkBounds[3]; cz++) {
				if (world.isChunkLoaded(cx, cz)) {
					return true;
				}
			}
		}
		return false;
	}

	private ItemDisplay resolveDisplay(Wall wall, PlaybackState s, int frameStart) {
		ItemDisplay cached = s.cachedDisplay;
		if (cached != null && cached.isValid()) {
			return cached;
		}
		ItemDisplay fresh = displays.findDisplay(wall, s.col, s.row, frameStart);
		s.cachedDisplay = fresh;
		return fresh;
	}

	private void advance(Context ctx, PlaybackState s) {
		Wall wall = ctx.wall;
		// Wraps to frame 0 after the last frame, e.g. frameIndex 9 of 10 frames gives 0; a wall
		// with zero frames would divide by zero here, so callers only tick animated walls.
		int next = (s.frameIndex + 1) % wall.frameCount();

		int targetLtIdx = findLifetimeIndexCovering(ctx, s.col, s.row, next);
		// The list is guaranteed non-null when targetLtIdx >= 0.
		long cellKey = ((long) s.col << 32) | (s.row & 0xffffffffL);
		List<Wall.EntityRef> list = ctx.lifetimesByCell.get(cellKey);
		Wall.EntityRef targetLt = (targetLtIdx >= 0 && list != null) ? list.get(targetLtIdx) : null;
		Wall.EntityRef currentLt = ctx.currentLifetime(s);
		if (currentLt != targetLt) {
			if (targetLt != null) {
				displays.spawnLifetime(wall, targetLt);
			}
			if (currentLt != null) {
				displays.despawnLifetime(wall, currentLt);
			}
			s.lifetimeIndex = targetLtIdx;
			s.currentHead = null;
			s.currentFace = null;
			s.cachedDisplay = null;
			// Force the next reapply to set duration; the new entity hasn't seen one yet.
			s.currentInterpolationDuration = -1;
		}
		// No lifetime covers the next frame, so the cell stays blank and only the cursor moves.
		if (targetLt == null) {
			s.frameIndex = next;
			return;
		}
		Chunk nextChunk = ctx.chunksByCellAndFrame.get(cellFrameKey(s.col, s.row, next));
		if (nextChunk == null) {
			s.frameIndex = next;
			return;
		}
		HeadSkin nextHead = nextChunk.head();
		ItemDisplay disp = resolveDisplay(wall, s, targetLt.frameStart());
		if (disp == null) {
			s.frameIndex = next;
			return;
		}
		// A null next head is also written, unlike in goToFrame, which skips null heads.
		if (nextHead != s.currentHead) {
			disp.setItemStack(displays.headFactory().build(nextHead));
			s.currentHead = nextHead;
		}
		// Face and span are only rewritten when the face changes; a span change under the same
		// face is not applied here.
		if (nextChunk.face() != s.currentFace) {
			// Pin the interpolation duration BEFORE writing the transformation so the client
			// realises the rotation over the configured playback window.
			int wantDuration = config.interpolationTicksOnPlayback();
			if (s.currentInterpolationDuration != wantDuration) {
				disp.setInterpolationDelay(0);
				disp.setInterpolationDuration(wantDuration);
				s.currentInterpolationDuration = wantDuration;
			}
			Quaternionf face = FaceRotations.of(nextChunk.face());
			// The destination quad may have a different span than the current frame.
			// Recompute scale+translation from the next chunk's own spans.
			WallGeometry geometry = ctx.geometry();
			int sc = nextChunk.spanCols();
			int sr = nextChunk.spanRows();
			Vector3f scale = geometry.scaleVectorForRegion(sc, sr);
			Vector3f localT = geometry.translationForRegion(s.col, s.row, sc, sr, face, scale);
			Quaternionf wallRot = geometry.wallRotation();
			disp.setTransformation(new Transformation(localT, wallRot, scale, face));
			s.currentFace = nextChunk.face();
		}
		s.frameIndex = next;
	}

	private static long cellFrameKey(int col, int row, int frame) {
		// Packs 16 bits of col, 16 of row and 24 of frame: col 3, row 5, frame 7 gives 3<<40 |
		// 5<<24 | 7. Columns or rows above 65535 and frames above 16777215 wrap and collide with
		// other keys.
		return ((long) (col & 0xFFFF) << 40) | ((long) (row & 0xFFFF) << 24) | (frame & 0xFFFFFFL);
	}

	private static long stateKey(PlaybackState s) {
		// Same col|row packing as lifetimesByCell and states, so a state's key matches its cell's
		// lifetime list; the row is masked so a negative row does not smear sign bits over the
		// column.
		return ((long) s.col << 32) | (s.row & 0xffffffffL);
	}

	private void warnIfHighLoad(Wall wall) {
		int threshold = config.animationEventsPerSecondWarn();
		if (threshold <= 0 || !wall.isAnimated()) {
			return;
		}
		int cells = wall.gridCols() * wall.gridRows();
		// Estimate the rate from the shortest positive frame delay, floored at one tick (50 ms).
		// Frames with a non-positive delay are ignored.
		int minDelayMs = Integer.MAX_VALUE;
		for (Frame f : wall.frames()) {
			int d = f.delayMs();
			if (d > 0 && d < minDelayMs) {
				minDelayMs = d;
			}
		}
		// Reached when there are no frames or all delays are zero or negative.
		if (minDelayMs == Integer.MAX_VALUE) {
			return;   // no frames with a positive delay — nothing meaningful to estimate
		}
		int effectiveDelayMs = Math.max(50, minDelayMs);
		double effectiveFps = 1000.0 / effectiveDelayMs;
		// e.g. 100 cells at a 40 ms minimum delay is raised to 50 ms, giving 20 fps and 2000
		// events per second.
		long eventsPerSec = Math.round(cells * effectiveFps);
		if (eventsPerSec > threshold) {
			plugin.getLogger().warning(String.format(
					"Wall '%s' will generate ~%,d animation events/s (%d cells × %.0f fps). "
							+ "Each event sends a metadata packet to every nearby player — this can saturate client "
							+ "connections on high-latency servers. Consider a smaller wall, lower "
							+ "playback.maxFps, or set playback.animationEventsPerSecondWarn: 0 to silence this "
							+ "warning.",
					wall.name(), eventsPerSec, cells, effectiveFps));
		}
	}

	private void scheduleProximityTask() {
		// With pausing off no sweep runs, and proximityTask stays null.
		if (!config.pauseWhenNoNearbyPlayers()) {
			return;
		}
		int period = Math.max(1, config.proximityCheckIntervalTicks());
		proximityTask = Bukkit.getScheduler().runTaskTimer(plugin, this::proximitySweep, period, period);
	}

	private void proximitySweep() {
		double dSq = proximityDistanceSquared();
		List<Context> snapshot;
		synchronized (this) {
			// Copies the values under the engine lock so start and stop can change the map while
			// players are checked.
			snapshot = new ArrayList<>(contexts.values());
		}
		for (Context ctx : snapshot) {
			ctx.hasNearbyPlayer = anyPlayerWithin(ctx, dSq);
		}
	}

	private double proximityDistanceSquared() {
		double d = config.proximityDistanceBlocks();
		return d * d;
	}

	/**
	 * True if at least one player in the wall's world who is not within the join cooldown satisfies:
	 * <ul>
	 *   <li>Distance from the wall's origin &lt;= sqrt(dSq), and</li>
	 *   <li>when facing checks are enabled, at least one corner of the wall's AABB is in front of the eye.</li>
	 * </ul>
	 */
	private boolean anyPlayerWithin(Context ctx, double dSq) {
		World world = ctx.world;
		if (world == null) {
			return false;
		}
		double ox = ctx.wall.originX();
		double oy = ctx.wall.originY();
		double oz = ctx.wall.originZ();
		// A player who joined less than the cooldown ago is ignored; e.g. 5 seconds gives 5000 ms.
		// Zero or less disables the check.
		long cooldownMs = config.joinCooldownSeconds() * 1000L;
		long now = System.currentTimeMillis();
		boolean checkFacing = config.pauseWhenNotFacing();
		// Built lazily, only once a player passes the distance check.
		BoundingBox aabb = null;
		for (Player p : world.getPlayers()) {
			// Players absent from the map, such as those online before the engine existed, always
			// count.
			if (cooldownMs > 0) {
				Long joinedAt = recentJoinTimestamps.get(p.getUniqueId());
				if (joinedAt != null && (now - joinedAt) < cooldownMs) {
					continue;
				}
			}
			Location l = p.getLocation();
			double dx = l.getX() - ox;
			double dy = l.getY() - oy;
			double dz = l.getZ() - oz;
			// Distance is compared squared to avoid a square root; e.g. 32 blocks gives 1024.
			if (dx * dx + dy * dy + dz * dz > dSq) {
				continue;
			}
			if (!checkFacing) {
				return true;
			}
			if (aabb == null) {
				aabb = ctx.geometry().worldBoundingBox(world);
			}
			Location eye = p.getEyeLocation();
			Vector dir = eye.getDirection();
			if (anyCornerInFront(aabb, eye.getX(), eye.getY(), eye.getZ(), dir.getX(), dir.getY(), dir.getZ())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if at least one of the AABB's 8 corners has {@code (corner - eye) . dir > 0}.
	 */
	private static boolean anyCornerInFront(BoundingBox bb, double ex, double ey, double ez,
											double dx, double dy, double dz) {
		double[] xs = {bb.getMinX(), bb.getMaxX()};
		double[] ys = {bb.getMinY(), bb.getMaxY()};
		double[] zs = {bb.getMinZ(), bb.getMaxZ()};
		for (double x : xs) {
			for (double y : ys) {
				for (double z : zs) {
					// A positive dot product means the corner lies in the half-space ahead of the
					// eye; this ignores field of view, so any corner even just ahead counts.
					if (dx * (x - ex) + dy * (y - ey) + dz * (z - ez) > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static final class Context {
		final Wall wall;
		final World world;
		final int[] chunkBounds;   // [minCx, minCz, maxCx, maxCz] in world-chunk coords
		BukkitTask task;
		final Map<Long, PlaybackState> states = new HashMap<>();
		/**
		 * Per-cell-state next-advance time (epoch ms). Each PlaybackState has its own schedule
		 * keyed by {@link PlaybackEngine#stateKey(PlaybackState)} so cells with different chunk delays can
		 * step independently.
		 */
		final Map<Long, Long> nextAdvanceAt = new HashMap<>();
		final Map<Long, Chunk> chunksByCellAndFrame = new HashMap<>();
		/**
		 * col|row -> ordered list of lifetimes (ascending frameStart).
		 */
		final Map<Long, List<Wall.EntityRef>> lifetimesByCell = new HashMap<>();
		/**
		 * Volatile because the sweep and start() write it while tick reads it; it starts true.
		 */
		volatile boolean hasNearbyPlayer = true;
		/**
		 * Lazily-built per-wall geometry, cached for the lifetime of this context.
		 */
		private WallGeometry geometry;

		Context(Wall wall) {
			this.wall = wall;
			// A null or unloaded world leaves world null, and tick and the proximity check then do
			// nothing.
			this.world = wall.worldName() == null ? null : Bukkit.getWorld(wall.worldName());
			this.chunkBounds = WallGeometry.chunkBounds(wall);
		}

		WallGeometry geometry() {
			if (geometry == null) {
				geometry = new WallGeometry(wall);
			}
			return geometry;
		}

		void indexChunks() {
			chunksByCellAndFrame.clear();
			for (HeadSkin h : wall.headSkins()) {
				for (Chunk c : h.chunks()) {
					chunksByCellAndFrame.put(cellFrameKey(c.col(), c.row(), c.frameIndex()), c);
				}
			}
			lifetimesByCell.clear();
			for (Wall.EntityRef ref : wall.entities()) {
				long k = ((long) ref.col() << 32) | (ref.row() & 0xffffffffL);
				lifetimesByCell.computeIfAbsent(k, x -> new ArrayList<>()).add(ref);
			}
			// Sort each list ascending by frameStart so nextLifetime() can find the immediate next.
			for (List<Wall.EntityRef> list : lifetimesByCell.values()) {
				// Ascending order lets index i+1 be the next lifetime and
				// findLifetimeIndexCovering return the earliest covering range.
				list.sort(Comparator.comparingInt(Wall.EntityRef::frameStart));
			}
		}

		void initStates() {
			states.clear();
			// Walls with no entity refs get one state per cell that has a chunk at frame 0; cells
			// empty at frame 0 never get a state and never animate.
			if (lifetimesByCell.isEmpty()) {
				// Without lifetimes, every cell with a chunk at frame 0 gets a state.
				for (int row = 0; row < wall.gridRows(); row++) {
					for (int col = 0; col < wall.gridCols(); col++) {
						Chunk c = chunksByCellAndFrame.get(cellFrameKey(col, row, 0));
						if (c == null)
							continue;
						PlaybackState s = new PlaybackState(col, row);
						s.frameIndex = 0;
						s.currentHead = c.head();
						s.currentFace = c.face();
						s.lifetimeIndex = 0;
						states.put(((long) col << 32) | (row & 0xffffffffL), s);
					}
				}
				return;
			}
			for (var e : lifetimesByCell.entrySet()) {
				List<Wall.EntityRef> list = e.getValue();
				if (list.isEmpty()) {
					continue;
				}
				Wall.EntityRef first = list.getFirst();
				PlaybackState s = new PlaybackState(first.col(), first.row());
				s.frameIndex = 0;
				// A cell whose first lifetime starts at frame 0 but has no frame-0 chunk gets no
				// state at all.
				if (first.frameStart() == 0) {
					Chunk c = chunksByCellAndFrame.get(cellFrameKey(first.col(), first.row(), 0));
					if (c == null)
						continue;
					s.currentHead = c.head();
					s.currentFace = c.face();
					s.lifetimeIndex = 0;
				} else {
					// Earliest lifetime begins after frame 0; the cell starts blank here.
					s.currentHead = null;
					s.currentFace = null;
					// -1 means no current lifetime, so the first covering lifetime is spawned on
					// advance.
					s.lifetimeIndex = -1;
				}
				states.put(e.getKey(), s);
			}
		}

		/**
		 * Returns the lifetime ref immediately after {@code lifetimeIndex} in the per-cell list, or null if this is the last one.
		 */
		Wall.EntityRef nextLifetime(int col, int row, int lifetimeIndex) {
			long k = ((long) col << 32) | (row & 0xffffffffL);
			List<Wall.EntityRef> list = lifetimesByCell.get(k);
			if (list == null || lifetimeIndex + 1 >= list.size()) {
				return null;
			}
			return list.get(lifetimeIndex + 1);
		}

		Wall.EntityRef currentLifetime(PlaybackState s) {
			if (s.lifetimeIndex < 0) {
				return null;
			}
			long k = ((long) s.col << 32) | (s.row & 0xffffffffL);
			List<Wall.EntityRef> list = lifetimesByCell.get(k);
			if (list == null || s.lifetimeIndex >= list.size()) {
				return null;
			}
			return list.get(s.lifetimeIndex);
		}
	}
}
