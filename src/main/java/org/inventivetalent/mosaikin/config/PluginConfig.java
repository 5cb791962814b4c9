/*
 * Reads every plugin setting from a Bukkit FileConfiguration once and stores it in final fields
 * exposed by plain getters. load is the only way to build an instance, through the private
 * constructor. Numbers are floored or clamped as they are read, so a bad entry turns into a usable
 * value rather than an error. Host allowlists are trimmed, lower-cased and replaced by built-in
 * defaults when nothing usable is left. regionMergeParams packs the already-clamped merge settings
 * into a RegionMerger.Params.
 */
package org.inventivetalent.mosaikin.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.inventivetalent.mosaikin.image.RegionMerger;

/**
 * Strongly-typed accessor over {@link FileConfiguration}.
 * Validation runs once at load, clamping nonsense values (e.g. negative FPS)
 * into a usable range.
 */
public final class PluginConfig {

    private final String apiKey;

    private final int displayViewRange;
    private final int interpolationTicksOnRescale;
    private final int interpolationTicksOnPlayback;

    private final int defaultFps;
    private final int maxFps;
    private final boolean pauseWhenNoNearbyPlayers;
    private final boolean pauseWhenNotFacing;
    private final int proximityDistanceBlocks;
    private final int proximityCheckIntervalTicks;
    private final int joinCooldownSeconds;
    private final int animationEventsPerSecondWarn;

    private final int maxCellsPerWall;
    private final int defaultMaxAxisCells;
    private final long maxSourceBytes;

    private final String cacheDirectory;
    private final boolean retainCacheAfterReady;

    private final String wallsDirectory;
    private final boolean autoResumeOnStart;
    private final boolean despawnOnShutdown;
    private final boolean respawnOnStart;

    private final boolean prettyEdgeEnabled;
    private final String prettyEdgeColor;
    private final double prettyEdgeThickness;
    private final double prettyEdgeDepth;

    private final boolean regionMergeEnabled;
    private final int regionMergeMaxSize;
    private final int regionMergeSimilarityThreshold;
    private final double regionMergeCoverageThreshold;
    private final int regionMergeMinRunFrames;
    private final int regionMergeAlphaTolerance;
    private final boolean regionMergeRectangular;

    private final boolean metricsEnabled;
    private final boolean debugEnabled;

    private final boolean urlAllowlistEnabled;
    private final List<String> urlAllowlistHosts;
    private final boolean urlAllowlistAllowOverride;

    private final List<String> zipAllowlistHosts;

    /**
     * Each key is read with its own default, so a missing key takes the default. Every default
     * already satisfies the floor or clamp applied to it, so only values written in the file are
     * ever changed.
     */
    private PluginConfig(FileConfiguration c) {
        this.apiKey = c.getString("mineskin.apiKey", "");

        // The view range is floored at 16 blocks with no upper cap; e.g. 8 becomes 16, while 500
        // is kept.
        this.displayViewRange = Math.max(16, c.getInt("display.defaultViewRangeBlocks", 128));
        this.interpolationTicksOnRescale = Math.max(0, c.getInt("display.interpolationTicksOnRescale", 5));
        this.interpolationTicksOnPlayback = Math.max(0, c.getInt("display.interpolationTicksOnPlayback", 0));

        this.defaultFps = Math.max(1, c.getInt("playback.defaultFps", 12));
        // maxFps can never be below defaultFps; e.g. defaultFps 30 with maxFps 20 gives maxFps 30.
        this.maxFps = Math.max(this.defaultFps, c.getInt("playback.maxFps", 20));
        this.pauseWhenNoNearbyPlayers = c.getBoolean("playback.pauseWhenNoNearbyPlayers", true);
        this.pauseWhenNotFacing = c.getBoolean("playback.pauseWhenNotFacing", true);
        // The same 16-block floor as the view range applies to the proximity distance.
        this.proximityDistanceBlocks = Math.max(16, c.getInt("playback.proximityDistanceBlocks", 128));
        // The floor of 1 keeps the check interval from ever being zero ticks.
        this.proximityCheckIntervalTicks = Math.max(1, c.getInt("playback.proximityCheckIntervalTicks", 20));
        this.joinCooldownSeconds = Math.max(0, c.getInt("playback.joinCooldownSeconds", 5));
        // Zero is allowed here; only negatives are raised.
        this.animationEventsPerSecondWarn = Math.max(0, c.getInt("playback.animationEventsPerSecondWarn", 10_000));

        // At least one cell is always permitted per wall.
        this.maxCellsPerWall = Math.max(1, c.getInt("limits.maxCellsPerWall", 10_000));
        // Unlike maxCellsPerWall, zero passes through unchanged; only negatives become 0.
        this.defaultMaxAxisCells = Math.max(0, c.getInt("limits.defaultMaxAxisCells", 64));
        // Any size below 1024 bytes, including zero or a negative, is raised to 1024.
        this.maxSourceBytes = Math.max(1024L, c.getLong("limits.maxSourceBytes", 20_000_000L));

        this.cacheDirectory = c.getString("cache.directory", "cache");
        this.retainCacheAfterReady = c.getBoolean("cache.retainAfterReady", true);

        this.wallsDirectory = c.getString("walls.directory", "walls");
        this.autoResumeOnStart = c.getBoolean("walls.autoResumeOnStart", true);
        this.despawnOnShutdown = c.getBoolean("walls.despawnOnShutdown", false);
        this.respawnOnStart = c.getBoolean("walls.respawnOnStart", true);

        this.prettyEdgeEnabled = c.getBoolean("walls.prettyEdge.enabled", false);
        this.prettyEdgeColor = c.getString("walls.prettyEdge.color", "auto");
        this.prettyEdgeThickness = Math.max(0.0, c.getDouble("walls.prettyEdge.thickness", 0.5));
        // Thickness may be 0, but depth never drops below 0.01.
        this.prettyEdgeDepth = Math.max(0.01, c.getDouble("walls.prettyEdge.depth", 1.0));

        this.regionMergeEnabled = c.getBoolean("walls.regionMerge.enabled", true);
        // Round maxSize down to a power-of-two step: 1, 2, 4 or 8.
        int rmMax = c.getInt("walls.regionMerge.maxSize", 8);
        // Any other value drops to the next lower step; e.g. 6 gives 4, 3 gives 2, and 0 or a
        // negative gives 1. Anything above 8 is capped at 8.
        this.regionMergeMaxSize = rmMax >= 8 ? 8 : (rmMax >= 4 ? 4 : (rmMax >= 2 ? 2 : 1));
        // Values outside 0 to 255 are pinned to the nearest bound; e.g. 300 gives 255 and -5 gives
        // 0.
        this.regionMergeSimilarityThreshold = Math.clamp(c.getInt("walls.regionMerge.similarityThreshold", 12), 0, 255);
        // The value is treated as a fraction, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.regionMergeCoverageThreshold = Math.clamp(c.getDouble("walls.regionMerge.coverageThreshold", 1.0), 0.0, 1.0);
        // This re-reads playback.defaultFps with the same floor, so it always equals defaultFps.
        // The minimum merge run therefore defaults to 12 frames unless the FPS is changed.
        int defaultMinRun = Math.max(1, c.getInt("playback.defaultFps", 12));
        this.regionMergeMinRunFrames = Math.max(1, c.getInt("walls.regionMerge.minMergeRunFrames", defaultMinRun));
        this.regionMergeAlphaTolerance = Math.clamp(c.getInt("walls.regionMerge.alphaTolerance", 16), 0, 255);
        this.regionMergeRectangular = c.getBoolean("walls.regionMerge.rectangular", true);

        this.metricsEnabled = c.getBoolean("metrics.enabled", true);
        this.debugEnabled = c.getBoolean("debug.enabled", false);

        this.urlAllowlistEnabled = c.getBoolean("security.urlAllowlist.enabled", true);
        // Both allowlists share the same two fallback hosts, used when the configured list has no
        // usable entries.
        this.urlAllowlistHosts = normalizeHosts(
                c.getStringList("security.urlAllowlist.hosts"),
                List.of("tiles.example", "t.tiles.example"));
        this.urlAllowlistAllowOverride = c.getBoolean("security.urlAllowlist.allowOverride", true);
        this.zipAllowlistHosts = normalizeHosts(
                c.getStringList("security.zipAllowlist.hosts"),
                List.of("tiles.example", "t.tiles.example"));
    }

    private static List<String> normalizeHosts(List<String> raw,
                                               List<String> fallback) {
        // An absent or empty list falls straight back to the defaults.
        if (raw == null || raw.isEmpty()) return List.copyOf(fallback);
        ArrayList<String> out = new ArrayList<>(raw.size());
        for (String h : raw) {
            if (h == null) continue;
            // Root locale keeps lower-casing independent of the server's language settings.
            // Duplicates are kept as they are.
            String s = h.trim().toLowerCase(Locale.ROOT);
            if (!s.isEmpty()) out.add(s);
        }
        // Entries that end up blank after trimming are dropped, as are nulls. E.g. ["
        // Tiles.Example ", "", null] gives ["tiles.example"], while ["", " "] gives the fallback.
        // List.copyOf makes the result unmodifiable either way.
        return out.isEmpty() ? List.copyOf(fallback) : List.copyOf(out);
    }

    /**
     * Each call reads the configuration afresh; an existing instance never changes, so picking up
     * edits means calling load again.
     */
    public static PluginConfig load(FileConfiguration c) {
        return new PluginConfig(c);
    }

    public String apiKey() { return apiKey; }
    public int displayViewRange() { return displayViewRange; }
    public int interpolationTicksOnRescale() { return interpolationTicksOnRescale; }
    public int interpolationTicksOnPlayback() { return interpolationTicksOnPlayback; }
    public int defaultFps() { return defaultFps; }
    public int maxFps() { return maxFps; }
    public boolean pauseWhenNoNearbyPlayers() { return pauseWhenNoNearbyPlayers; }
    public boolean pauseWhenNotFacing() { return pauseWhenNotFacing; }
    public int proximityDistanceBlocks() { return proximityDistanceBlocks; }
    public int proximityCheckIntervalTicks() { return proximityCheckIntervalTicks; }
    public int joinCooldownSeconds() { return joinCooldownSeconds; }
    public int animationEventsPerSecondWarn() { return animationEventsPerSecondWarn; }
    public int maxCellsPerWall() { return maxCellsPerWall; }
    public int defaultMaxAxisCells() { return defaultMaxAxisCells; }
    public long maxSourceBytes() { return maxSourceBytes; }
    public String cacheDirectory() { return cacheDirectory; }
    public boolean retainCacheAfterReady() { return retainCacheAfterReady; }
    public String wallsDirectory() { return wallsDirectory; }
    public boolean autoResumeOnStart() { return autoResumeOnStart; }
    public boolean despawnOnShutdown() { return despawnOnShutdown; }
    public boolean respawnOnStart() { return respawnOnStart; }
    public boolean prettyEdgeEnabled() { return prettyEdgeEnabled; }
    public String prettyEdgeColor() { return prettyEdgeColor; }
    public double prettyEdgeThickness() { return prettyEdgeThickness; }
    public double prettyEdgeDepth() { return prettyEdgeDepth; }
    public boolean regionMergeEnabled() { return regionMergeEnabled; }
    public int regionMergeMaxSize() { return regionMergeMaxSize; }
    public int regionMergeSimilarityThreshold() { return regionMergeSimilarityThreshold; }
    public double regionMergeCoverageThreshold() { return regionMergeCoverageThreshold; }
    public int regionMergeMinRunFrames() { return regionMergeMinRunFrames; }
    public int regionMergeAlphaTolerance() { return regionMergeAlphaTolerance; }
    public boolean regionMergeRectangular() { return regionMergeRectangular; }
    public boolean metricsEnabled() { return metricsEnabled; }
    public boolean debugEnabled() { return debugEnabled; }
    public boolean urlAllowlistEnabled() { return urlAllowlistEnabled; }
    /**
     * The list is unmodifiable, so callers cannot change the allowlist through this getter.
     */
    public List<String> urlAllowlistHosts() { return urlAllowlistHosts; }
    public boolean urlAllowlistAllowOverride() { return urlAllowlistAllowOverride; }
    public List<String> zipAllowlistHosts() { return zipAllowlistHosts; }

    /**
     * A new Params is built on every call from the stored values, passed in the order its
     * constructor expects.
     */
    public RegionMerger.Params regionMergeParams() {
        return new RegionMerger.Params(
                regionMergeMaxSize,
                regionMergeSimilarityThreshold,
                regionMergeCoverageThreshold,
                regionMergeMinRunFrames,
                regionMergeAlphaTolerance,
                regionMergeRectangular);
    }
}
