/*
 * Runs a wall through two stages on behalf of commands. prepare downloads and decodes the source
 * on a background thread, caps the frame rate and resizes to a multiple of 8 px. It then writes
 * the frames, splits them into grid cells, optionally merges regions, packs deduplicated heads and
 * writes their PNGs, leaving the wall PACKED. generate then hands the wall to the skin factory
 * and, when the wall ends READY with pretty edges, to the bezel factory. Both stages and cancel
 * share the inFlight set and the cancelTokens map, keyed by the lower-cased wall name. Player
 * messages go back to the main thread through the scheduler.
 */
package org.inventivetalent.mosaikin.command;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.inventivetalent.mosaikin.MosaikinPlugin;
import org.inventivetalent.mosaikin.image.ChunkExtractor;
import org.inventivetalent.mosaikin.image.DecodedImage;
import org.inventivetalent.mosaikin.image.FpsCap;
import org.inventivetalent.mosaikin.image.FrameArchiveDecoder;
import org.inventivetalent.mosaikin.image.ImageDownloader;
import org.inventivetalent.mosaikin.image.ImageProcessor;
import org.inventivetalent.mosaikin.image.RegionMerger;
import org.inventivetalent.mosaikin.model.Frame;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.inventivetalent.mosaikin.security.UrlAllowlist;
import org.inventivetalent.mosaikin.skin.SkinAssembler;
import org.inventivetalent.mosaikin.skin.SkinPacker;
import org.inventivetalent.mosaikin.ui.ProgressReporter;

/**
 * Bridges between the command layer and the long-running wall generation pipeline.
 *
 * <p>Maintains a set of walls currently undergoing processing to avoid
 * duplicate generation runs for the same wall name, plus cancellation
 * tokens for running preparations.</p>
 */
public final class GenerationOrchestrator {

	private final MosaikinPlugin plugin;
	/**
	 * Lower-cased names of walls with a run under way. Set.add makes the claim atomic, so two
	 * commands for the same name, in any letter case, cannot both claim it.
	 */
	private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
	/** Cancellation tokens for in-flight wall runs. Keyed by lower-cased wall name; set to true on cancel. */
	private final Map<String, AtomicBoolean> cancelTokens = new ConcurrentHashMap<>();

	public GenerationOrchestrator(MosaikinPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * Returns false when the name is already claimed. prepare and generate remove the entry when
	 * they finish, so callers claim before starting either stage.
	 */
	public boolean tryClaim(Wall wall) {
		return this.inFlight.add(wall.name().toLowerCase());
	}

	public void releaseClaim(Wall wall) {
		this.inFlight.remove(wall.name().toLowerCase());
	}

	/**
	 * Download and decode the source image, resize, extract chunks (with
	 * optional region merging), pack chunks into deduplicated heads, and
	 * assemble head PNGs to disk. Does NOT submit to MineSkin. On success
	 * the wall transitions to PACKED state.
	 *
	 * <p>Cancellation-aware: cooperatively checks {@link #cancel(Wall)}'s
	 * token at stage boundaries.</p>
	 */
	public CompletableFuture<Void> prepare(Wall wall, Player viewer) {
		// Per-wall cache folder under the configured cache directory. Frames are written here, and
		// head PNGs go into its heads subfolder.
		Path cacheDir = this.plugin.getDataFolder().toPath().resolve(this.plugin.cfg().cacheDirectory()).resolve(wall.name());
		Path headsDir = cacheDir.resolve("heads");
		String key = wall.name().toLowerCase();
		AtomicBoolean cancelToken = new AtomicBoolean(false);
		// Registered before the async task starts, so cancel can reach a run that is still queued.
		// A later run for the same name replaces the token in the map.
		this.cancelTokens.put(key, cancelToken);
		return CompletableFuture.runAsync(() -> {
			try {
				// Checked at each stage boundary. The CancellationException is caught below, where
				// the status is reset and the claim released.
				if (cancelToken.get()) throw new CancellationException("cancelled");

				if (viewer != null) Msg.info(viewer, "Downloading image...");
				// The source-URL allowlist is enforced only when config enables it and the wall
				// has no override. The zip-host allowlist is constructed enabled regardless.
				ImageDownloader downloader = new ImageDownloader(
						this.plugin.cfg().maxSourceBytes(),
						"Mosaikin/" + this.plugin.getPluginMeta().getVersion(),
						new UrlAllowlist(
								this.plugin.cfg().urlAllowlistEnabled() && !wall.sourceAllowlistOverride(),
								this.plugin.cfg().urlAllowlistHosts()),
						new UrlAllowlist(
								true, this.plugin.cfg().zipAllowlistHosts()));
				ImageDownloader.Fetched fetched = downloader.fetch(wall.sourceUrl());
				if (cancelToken.get()) throw new CancellationException("cancelled");
				// A switch expression over the enum with no default: a new source kind without a
				// case here does not compile.
				wall.sourceType(switch (fetched.kind) {
					case PNG -> Wall.SourceType.PNG;
					case JPEG -> Wall.SourceType.JPEG;
					case GIF -> Wall.SourceType.GIF;
					case WEBP -> Wall.SourceType.WEBP;
					case BMP -> Wall.SourceType.BMP;
					case TIFF -> Wall.SourceType.TIFF;
					case FRAME_ARCHIVE -> Wall.SourceType.FRAME_ARCHIVE;
				});
				// Apply archive-embedded hints only when the source URL differs from the one
				// they were last applied from, so a rerun of the same URL keeps manual changes.
				boolean hintsAlreadyApplied = wall.sourceUrl() != null && wall.sourceUrl().equals(wall.hintsAppliedFrom());
				if (fetched.kind == ImageDownloader.SourceKind.FRAME_ARCHIVE && !hintsAlreadyApplied) {
					FrameArchiveDecoder.Params archiveParams = fetched.archiveParams;
					// Only non-null hints overwrite the wall's settings. The URL is marked as
					// applied even when the archive carried no params.
					if (archiveParams != null) {
						if (archiveParams.density() != null) wall.density(archiveParams.density());
						if (archiveParams.playbackSpeed() != null) wall.playbackSpeed(archiveParams.playbackSpeed());
						if (archiveParams.fitMode() != null) wall.fitMode(archiveParams.fitMode());
					}
					wall.hintsAppliedFrom(wall.sourceUrl());
				}
				DecodedImage decoded = fetched.decoded;

				FpsCap.Result capResult =
						FpsCap.applyIfNeeded(decoded, this.plugin.cfg().maxFps());
				decoded = capResult.image();
				if (capResult.wasCapped() && viewer != null) {
					Msg.info(viewer, String.format("Source is %.1f FPS; capped to %d FPS (Minecraft tick rate limit). Dropped to %d frame(s).",
							capResult.sourceFps(), capResult.cappedFps(), decoded.frames().size()));
				}

				// A positive per-wall cap wins; otherwise the config default is used. A
				// non-positive result means computeTargetSize applies no cap.
				int effectiveMax = wall.maxAxisCells() > 0 ? wall.maxAxisCells() : this.plugin.cfg().defaultMaxAxisCells();
				int[] tg = computeTargetSize(decoded.width(), decoded.height(), effectiveMax);
				int tw = tg[0];
				int th = tg[1];
				wall.processedSize(tw, th);
				// The target size is a multiple of 8, so dividing by 8 gives whole cells; for
				// example, 640x360 px becomes an 80x45 grid.
				wall.grid(tw / 8, th / 8);
				if (viewer != null) {
					// Uses the same condition that makes computeTargetSize downscale, so the note
					// appears only when the image was actually shrunk.
					String capNote = effectiveMax > 0 && Math.max(decoded.width(), decoded.height()) > effectiveMax * 8
							? " (capped at " + effectiveMax + " cells; native was " + decoded.width() + "x" + decoded.height() + ")"
							: "";
					Msg.info(viewer, "Processing " + decoded.frames().size() + " frame(s) at " + tw + "x" + th + " = " + (tw / 8) + "x" + (th / 8) + " cells" + capNote);
				}
				if (cancelToken.get()) throw new CancellationException("cancelled");

				List<Path> framePaths = ImageProcessor.process(
						decoded, new ImageProcessor.Target(tw, th), wall.fitMode(), cacheDir);
				if (cancelToken.get()) throw new CancellationException("cancelled");

				// Rebuilt under the wall's lock, the same lock this class uses for its other wall
				// mutations.
				synchronized (wall) {
					wall.frames().clear();
					for (int i = 0; i < framePaths.size(); i++) {
						// A missing or non-positive delay becomes 1000 / defaultFps ms on animated
						// sources (for example, 50 ms at 20 FPS); still images keep 0. Frame paths
						// are stored relative to the cache root as wallName/fileName.
						int delay = i < decoded.frameDelaysMs().length ? decoded.frameDelaysMs()[i] : 0;
						if (delay <= 0 && decoded.isAnimated()) delay = 1000 / this.plugin.cfg().defaultFps();
						wall.frames().add(new Frame(i, delay,
								cacheDir.getFileName() + "/" + framePaths.get(i).getFileName()));
					}
				}

				if (viewer != null) Msg.info(viewer, "Extracting chunks...");
				List<ChunkExtractor.ChunkImage> chunks = ChunkExtractor.extract(framePaths, wall.gridCols(), wall.gridRows());

				// Stays null when merging is off. That null later selects pack over packByLifetime
				// and skips rebuilding the entity list.
				RegionMerger.Result merged = null;
				if (this.plugin.cfg().regionMergeEnabled()) {
					merged = new RegionMerger().merge(
							chunks, wall.gridCols(), wall.gridRows(), wall.frameCount(),
							this.plugin.cfg().regionMergeParams());
					chunks = merged.chunks;
					synchronized (wall) { wall.mergedRegionCount(merged.mergedRegions); }
					if (viewer != null && merged.mergedRegions > 0) {
						Msg.info(viewer, "Merged " + merged.mergedRegions + " run(s), "
								+ merged.cellsCoveredByMerges + " cell-frame(s) folded into "
								+ merged.lifetimes.size() + " lifetime(s).");
					}
				}

				if (viewer != null) Msg.info(viewer, "Packing and deduplicating heads...");
				SkinPacker packer = new SkinPacker();
				SkinPacker.Result packed =
						merged != null
								? packer.packByLifetime(wall, merged.lifetimes)
								: packer.pack(wall, chunks);

				// For merged walls, record one entity reference per lifetime.
				if (merged != null) {
					// One entity per merged lifetime, each with a fresh random UUID and the
					// lifetime's cell span and frame range.
					synchronized (wall) {
						wall.entities().clear();
						for (RegionMerger.Lifetime lt : merged.lifetimes) {
							wall.entities().add(new Wall.EntityRef(
									lt.col, lt.row, lt.spanCols, lt.spanRows, lt.frameStart, lt.frameEnd,
									UUID.randomUUID()));
						}
					}
				}

				SkinAssembler assembler = new SkinAssembler();
				for (HeadSkin head : packed.heads) {
					List<ChunkExtractor.ChunkImage> imgs = packed.chunkImagesByHead.get(head.id());
					// Heads without chunk images in the pack result get no PNG written.
					if (imgs == null) continue;
					assembler.assemble(head, imgs, headsDir);
				}

				// The last cancel check comes after all PNGs are written; a cancel arriving later
				// does not stop this stage.
				if (cancelToken.get()) throw new CancellationException("cancelled");
				synchronized (wall) { wall.status(WallStatus.PACKED); }
				this.plugin.walls().save(wall);
				// The two-argument remove drops only this run's token, so a newer run's token
				// under the same key stays in place.
				this.cancelTokens.remove(key, cancelToken);
				this.inFlight.remove(key);
				int uniqueHeads = packed.heads.size();
				if (viewer != null && viewer.isOnline()) {
					// runAsync without an executor runs on the common pool, so chat output is
					// scheduled back onto the main thread.
					Bukkit.getScheduler().runTask(this.plugin, () -> {
						Msg.ok(viewer, "Image packed: " + tw + "x" + th + " px ("
								+ (tw / 8) + "x" + (th / 8) + " cells), " + uniqueHeads
								+ " unique head(s) ready to upload.");
						Msg.line(viewer, "Review with ",
								Msg.button("Info", NamedTextColor.AQUA, "/mosaikin " + wall.name() + " info",
										"Show the dashboard for this wall."),
								Msg.sp(),
								Component.text("then click ", NamedTextColor.GRAY),
								Msg.button("Generate", NamedTextColor.GREEN, "/mosaikin " + wall.name() + " generate",
										"Submit the " + uniqueHeads + " packed head(s) to MineSkin."),
								Component.text(" to start the MineSkin upload.", NamedTextColor.GRAY));
					});
				}
			}
			catch (CancellationException ce) {
				this.cancelTokens.remove(key, cancelToken);
				this.inFlight.remove(key);
				// A cancelled wall falls back to DRAFT when it has no heads yet, and to ERRORED
				// otherwise, so existing heads can be retried.
				synchronized (wall) { wall.status(wall.headSkins().isEmpty() ? WallStatus.DRAFT : WallStatus.ERRORED); }
				this.plugin.walls().saveAsync(wall);
				if (viewer != null && viewer.isOnline()) {
					Bukkit.getScheduler().runTask(this.plugin, () -> Msg.warn(viewer, "Generation cancelled for wall '" + wall.name() + "'."));
				}
				this.plugin.getLogger().info("Wall generation cancelled: " + wall.name());
			}
			catch (IOException e) {
				this.cancelTokens.remove(key, cancelToken);
				// The I/O and general failure paths release the claim and token, but leave the
				// wall's status unchanged and do not save it.
				this.inFlight.remove(wall.name().toLowerCase());
				if (viewer != null && viewer.isOnline()) {
					Bukkit.getScheduler().runTask(this.plugin, () -> Msg.err(viewer, "I/O error: " + e.getMessage()));
				}
				this.plugin.getLogger().warning("Wall generation I/O error: " + e.getMessage());
			}
			catch (Throwable t) {
				this.cancelTokens.remove(key, cancelToken);
				this.inFlight.remove(wall.name().toLowerCase());
				if (viewer != null && viewer.isOnline()) {
					Bukkit.getScheduler().runTask(this.plugin, () -> Msg.err(viewer, "Failed: " + t.getMessage()));
				}
				this.plugin.getLogger().warning("Wall generation failed: " + t);
			}
		});
	}

	/**
	 * Submit the packed heads to MineSkin and wait for completion, then build
	 * the bezel if pretty edges are enabled and the wall is READY.
	 * Expects {@link #prepare(Wall, Player)} to have packed the heads first.
	 */
	public CompletableFuture<Void> generate(Wall wall, Player viewer) {
		Path cacheDir = this.plugin.getDataFolder().toPath().resolve(this.plugin.cfg().cacheDirectory()).resolve(wall.name());
		String key = wall.name().toLowerCase();
		ProgressReporter progress = viewer != null && viewer.isOnline()
				? ProgressReporter.bossBarFor(viewer)
				: ProgressReporter.noop();
		// generate registers no cancel token here; cancelling this stage goes through the skin
		// factory, and completion below releases the inFlight claim.
		this.plugin.skinFactory().attachRepository(this.plugin.walls());
		return this.plugin.skinFactory().generate(wall, cacheDir, progress).thenCompose(v -> {
			// The bezel is built only when the skin stage ends READY. Any other status continues
			// with an already completed future and leads to the error message below.
			if (wall.prettyEdgeEnabled() && wall.status() == WallStatus.READY) {
				Path bezCacheRoot = this.plugin.getDataFolder().toPath().resolve(this.plugin.cfg().cacheDirectory());
				return this.plugin.bezelFactory().ensureBezel(wall, bezCacheRoot);
			}
			return CompletableFuture.completedFuture(null);
		}).whenComplete((v, ex) -> {
			// The claim is released on success and failure alike. whenComplete passes the original
			// result or exception on to the caller unchanged.
			this.inFlight.remove(key);
			if (ex != null) {
				this.plugin.getLogger().warning("Wall " + wall.name() + " generation failed: " + ex.getMessage());
			}
			if (viewer != null && viewer.isOnline()) {
				Bukkit.getScheduler().runTask(this.plugin, () -> {
					// The status is read when the main-thread task runs, not at the moment the
					// future completed.
					if (wall.status() == WallStatus.READY) {
						Msg.ok(viewer, "Wall '" + wall.name() + "' is ready.");
						Msg.line(viewer, "  ",
								Msg.button("Spawn", NamedTextColor.GREEN, "/mosaikin " + wall.name() + " spawn",
										"Spawn the wall at your current location."),
								Msg.sp(),
								Msg.button("Info", NamedTextColor.AQUA, "/mosaikin " + wall.name() + " info",
										"Show the dashboard for this wall."));
					}
					else {
						Msg.err(viewer, "Wall '" + wall.name() + "' finished with errors.");
						Msg.line(viewer, "  ",
								Msg.button("Info", NamedTextColor.AQUA, "/mosaikin " + wall.name() + " info",
										"See per-head status and errors."),
								Msg.sp(),
								Msg.button("Retry", NamedTextColor.YELLOW, "/mosaikin " + wall.name() + " retry",
										"Resubmit ERRORED / SUBMITTED / PENDING heads."));
					}
				});
			}
		});
	}

	/**
	 * Cancel an in-flight wall run. Signals both the pack-stage cancellation
	 * token and the skin factory. Returns true if either cancellation was
	 * triggered.
	 */
	public boolean cancel(Wall wall) {
		String key = wall.name().toLowerCase();
		boolean triggered = false;
		AtomicBoolean token = this.cancelTokens.get(key);
		// compareAndSet makes a repeated cancel of the same run return false for the token. The
		// skin factory is asked to cancel as well, whatever the token result.
		if (token != null && token.compareAndSet(false, true)) triggered = true;
		// Also cancel any MineSkin generation in progress.
		if (this.plugin.skinFactory().cancel(wall)) triggered = true;
		return triggered;
	}

	/** Round up to nearest multiple of 8, with a minimum of 8. */
	private static int snapToMultipleOfEight(int v) {
		// Rounds up: 0 or a negative value gives 8, 8 stays 8, and 13 becomes 16.
		if (v <= 0) return 8;
		int rem = v % 8;
		if (rem == 0) return v;
		return v + (8 - rem);
	}

	/**
	 * Resolve (targetW, targetH) from source dims and the user's maxAxisCells cap.
	 * Preserves source aspect ratio.
	 */
	static int[] computeTargetSize(int sw, int sh, int maxAxisCells) {
		// Non-positive source dimensions fall back to a single 8x8 cell.
		if (sw <= 0 || sh <= 0) return new int[]{8, 8};
		// No downscale when uncapped or already within the cap. Rounding up cannot pass the cap,
		// because cap*8 is itself a multiple of 8.
		if (maxAxisCells <= 0 || Math.max(sw, sh) <= maxAxisCells * 8) {
			return new int[]{snapToMultipleOfEight(sw), snapToMultipleOfEight(sh)};
		}
		// The longest side scales to the cap, and both sides round down to multiples of 8. For
		// example, 1920x1080 with a 64-cell cap gives a scale of 512/1920, so 512x288 px, or 64x36
		// cells.
		double scale = (double) (maxAxisCells * 8) / Math.max(sw, sh);
		int tw = Math.max(8, (int) Math.round(sw * scale) / 8 * 8);
		int th = Math.max(8, (int) Math.round(sh * scale) / 8 * 8);
		return new int[]{tw, th};
	}
}
