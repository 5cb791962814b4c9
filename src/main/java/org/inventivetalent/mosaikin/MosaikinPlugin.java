/*
 * Starts and stops the plugin. On enable it loads a config snapshot and builds the repository,
 * skin and bezel factories, display manager and playback engine from it, binds the command, then
 * brings the stored walls back to a consistent state. Startup runs in a fixed order: walls are
 * loaded before the factories get the repository; GENERATING walls are either resumed or demoted;
 * orphaned entities of despawned walls are swept; and only then are READY walls rehydrated and
 * animated ones restarted. On disable, playback stops first, then the optional despawn and the
 * factory shutdown run, and the repository saves its walls last.
 */
package org.inventivetalent.mosaikin;

import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.inventivetalent.bukkit.Metrics;
import org.inventivetalent.mosaikin.command.MosaikinCommand;
import org.inventivetalent.mosaikin.config.PluginConfig;
import org.inventivetalent.mosaikin.display.DisplayManager;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.inventivetalent.mosaikin.persistence.WallRepository;
import org.inventivetalent.mosaikin.playback.PlaybackEngine;
import org.inventivetalent.mosaikin.skin.BezelFactory;
import org.inventivetalent.mosaikin.skin.SkinFactory;

/**
 * Plugin entry point. Wires up the persistent store, skin factory, bezel
 * factory, display manager, and playback engine, and registers the
 * {@code /mosaikin} command.
 */
public class MosaikinPlugin extends JavaPlugin {

	/**
	 * Current config snapshot. reloadConfigSnapshot replaces it as a whole and pushes the new one
	 * to the skin factory and playback engine, which were built with the earlier one.
	 */
	private PluginConfig config;
	private WallRepository wallRepository;
	private SkinFactory skinFactory;
	private BezelFactory bezelFactory;
	private DisplayManager displayManager;
	private PlaybackEngine playbackEngine;

	@Override
	public void onEnable() {
		saveDefaultConfig();
		// Must run before the constructors below, which read directories and flags from the
		// snapshot. At this point skinFactory and playbackEngine are still null, so the call only
		// loads the config.
		this.reloadConfigSnapshot();

		Path dataDir = getDataFolder().toPath();
		this.wallRepository = new WallRepository(dataDir.resolve(this.config.wallsDirectory()), getLogger());
		this.skinFactory = new SkinFactory(this, this.config, dataDir.resolve(this.config.cacheDirectory()));
		this.bezelFactory = new BezelFactory(this, this.skinFactory);
		this.displayManager = new DisplayManager(this, this.config);
		this.playbackEngine = new PlaybackEngine(this, this.config, this.displayManager);

		MosaikinCommand root = new MosaikinCommand(this);
		PluginCommand mosaikinCmd = getCommand("mosaikin");
		// getCommand returns null when the command is not declared in the plugin descriptor; the
		// plugin then starts without the command instead of failing.
		if (mosaikinCmd != null) {
			mosaikinCmd.setExecutor(root);
			mosaikinCmd.setTabCompleter(root);
		}

		this.wallRepository.loadAll();
		// Attached after loadAll, so the factories see the loaded walls. resumeIncomplete below is
		// also handed the repository directly.
		this.skinFactory.attachRepository(this.wallRepository);
		this.bezelFactory.attachRepository(this.wallRepository);
		if (this.config.autoResumeOnStart()) {
			try {
				this.skinFactory.resumeIncomplete(this.wallRepository);
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "Failed to resume in-progress walls", ex);
			}
		}
		else {
			// With auto-resume off, any wall found in GENERATING at startup has nothing
			// working on it. Demote it to ERRORED; players can resume it with
			// /mosaikin <name> retry.
			int demoted = 0;
			for (var wall : this.wallRepository.all()) {
				if (wall.status() == WallStatus.GENERATING) {
					wall.status(WallStatus.ERRORED);
					// Forget stale job ids and put submitted heads back in the queue.
					for (HeadSkin h : wall.headSkins()) {
						// Only SUBMITTED heads lose their job id; finished or already pending
						// heads keep their state, so a retry resubmits just the unfinished work.
						if (h.state() == SkinState.SUBMITTED) {
							h.jobId(null);
							h.state(SkinState.PENDING);
						}
					}
					this.wallRepository.save(wall);
					demoted++;
				}
			}
			if (demoted > 0) {
				getLogger().info("Demoted " + demoted + " orphan GENERATING wall(s) to ERRORED. "
						+ "Use /mosaikin <name> retry to resume.");
			}
		}
		// Remove leftover tagged display entities of despawned walls before rehydrating.
		for (var wall : this.wallRepository.all()) {
			// Only despawned walls with a known world are swept. A failure for one wall is logged
			// and the loop moves on to the next.
			if (!wall.despawned() || wall.worldName() == null) continue;
			try {
				this.displayManager.removeTaggedOrphans(wall);
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "Failed to sweep orphans for despawned wall " + wall.name(), ex);
			}
		}
		if (this.config.respawnOnStart()) {
			int rehydrated = 0;
			int respawned = 0;
			for (var wall : this.wallRepository.all()) {
				// Rehydration is limited to READY walls that have a world, have heads and are not
				// despawned. Each wall is tried on its own, so one failure does not stop the
				// others.
				if (wall.status() != WallStatus.READY) continue;
				if (wall.worldName() == null || wall.headSkins().isEmpty()) continue;
				if (wall.despawned()) continue;
				try {
					boolean didRespawn = this.displayManager.rehydrate(wall);
					rehydrated++;
					if (didRespawn) {
						respawned++;
						// Saved only when rehydrate reports a respawn; otherwise the stored wall
						// is not rewritten.
						this.wallRepository.save(wall);
					}
					if (wall.isAnimated() && wall.playing()) {
						this.playbackEngine.start(wall);
					}
				} catch (Exception ex) {
					getLogger().log(Level.WARNING, "Failed to rehydrate wall " + wall.name(), ex);
				}
			}
			if (rehydrated > 0) {
				getLogger().info("Rehydrated " + rehydrated + " wall(s)"
						+ (respawned > 0 ? " (" + respawned + " needed respawn)." : "."));
			}
		}
		getLogger().info("Mosaikin enabled. " + this.wallRepository.all().size() + " wall(s) loaded.");

		if (this.config.metricsEnabled()) {
			try {
				//noinspection unused
				Metrics metrics = new Metrics(this, 31094);
			} catch (IllegalStateException ignored) {
				// Metrics could not start; continue without them.
			}
		}
	}

	@Override
	public void onDisable() {
		// The null checks cover an onEnable that failed before these fields were set.
		if (this.playbackEngine != null) this.playbackEngine.stopAll();
		if (this.displayManager != null && this.config != null && this.config.despawnOnShutdown()) {
			this.displayManager.despawnAll();
		}
		if (this.skinFactory != null) this.skinFactory.shutdown();
		if (this.wallRepository != null) {
			this.wallRepository.shutdown();
			this.wallRepository.saveAll();
		}
	}

	/**
	 * Reloads the config from disk and replaces the snapshot. Components created earlier get the
	 * new snapshot only through reconfigure, so the repository, bezel factory and display manager
	 * keep the one they were built with.
	 */
	public void reloadConfigSnapshot() {
		reloadConfig();
		this.config = PluginConfig.load(getConfig());
		if (this.skinFactory != null) this.skinFactory.reconfigure(this.config);
		if (this.playbackEngine != null) this.playbackEngine.reconfigure(this.config);
	}

	public PluginConfig cfg() { return this.config; }
	public WallRepository walls() { return this.wallRepository; }
	public SkinFactory skinFactory() { return this.skinFactory; }
	public BezelFactory bezelFactory() { return this.bezelFactory; }
	public DisplayManager displayManager() { return this.displayManager; }
	public PlaybackEngine playback() { return this.playbackEngine; }
}
