package org.inventivetalent.mosaikin.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Representation of a single wall built from one or more images/GIFs.
 */
public final class Wall {

    /** Schema version of the persisted wall format. */
    public static final int SCHEMA_VERSION = 2;

    // --- Identity & lifecycle -----------------------------------------------------------

    private final String name;

    /**
     * Every new wall starts as DRAFT.
     */
    private WallStatus status = WallStatus.DRAFT;

    // --- Source -------------------------------------------------------------------------

    private String sourceUrl;
    private SourceType sourceType;
    /** {@code true} when the source URL bypasses the host allowlist. */
    private boolean sourceAllowlistOverride;
    /**
     * Source URL that last contributed hint parameters to this wall. Null when no hints
     * have been applied.
     */
    private String hintsAppliedFrom;

    // --- Settings -----------------------------------------------------------------------

    private int density = 16;
    /**
     * Density 16 gives headsPerBlock 2.0 and headScale 1.0; density 0 would make headScale divide
     * by zero, and density is not checked in its setter.
     */
    private double scale = 1.0;
    /** Aspect-fit strategy; defaults to {@link FitMode#CROP}. */
    private FitMode fitMode = FitMode.CROP;
    /** Optional image-size clamp, expressed as a maximum tile count on either axis. */
    private int maxAxisCells = 0;
    /** Pixel size after fit-mode and scaling. */
    private int processedWidth;
    private int processedHeight;

    // --- Source data --------------------------------------------------------------------

    private final List<Frame> frames = new ArrayList<>();
    private int gridCols;
    private int gridRows;

    // --- Placement ----------------------------------------------------------------------

    private String worldName;
    private double originX;
    private double originY;
    private double originZ;
    private double yawDeg;
    private double pitchDeg;
    private double rollDeg;

    // --- Mosaic -------------------------------------------------------------------------

    private final List<HeadSkin> headSkins = new ArrayList<>();
    /** Head count before deduplication, kept for stats. */
    private int preDedupHeadCount;
    private int mergedRegionCount;

    // --- Pretty edge --------------------------------------------------------------------
    // Per-wall state for the frame drawn around the wall.

    /** Whether pretty-edge is currently active for this wall. */
    private boolean prettyEdgeEnabled;
    /** Colour mode name; {@code null} when unset. */
    private String prettyEdgeColorMode;
    /** Solid colour as 0xAARRGGBB. {@code 0} until set. */
    private int prettyEdgeColorArgb;
    /** Per-wall thickness override in blocks. {@code <= 0} means "use the global config
     * default" — see {@link #effectivePrettyEdgeThickness(double)}. */
    private double prettyEdgeThickness;
    /** The {@link HeadSkin} used for the pretty edge; {@code null} when not set. */
    private HeadSkin prettyEdgeHeadSkin;
    /** UUID of the pretty-edge container entity. */
    private UUID prettyEdgeEntity;

    // --- Runtime ------------------------------------------------------------------------

    private boolean playing = true;
    private double playbackSpeed = 1.0;
    private final List<EntityRef> entities = new ArrayList<>();
    private boolean despawned;

    public Wall(String name) {
        this.name = Objects.requireNonNull(name);
    }

    // --- Getters / setters --------------------------------------------------------------

    public String name() { return name; }

    public WallStatus status() { return status; }
    public void status(WallStatus s) { this.status = s; }

    public String sourceUrl() { return sourceUrl; }
    public void sourceUrl(String u) { this.sourceUrl = u; }

    public SourceType sourceType() { return sourceType; }
    public void sourceType(SourceType t) { this.sourceType = t; }

    public boolean sourceAllowlistOverride() { return sourceAllowlistOverride; }
    public void sourceAllowlistOverride(boolean b) { this.sourceAllowlistOverride = b; }

    public String hintsAppliedFrom() { return hintsAppliedFrom; }
    public void hintsAppliedFrom(String url) { this.hintsAppliedFrom = url; }

    public int density() { return density; }
    public void density(int d) { this.density = d; }

    public double scale() { return scale; }
    public void scale(double s) { this.scale = s; }

    public FitMode fitMode() { return fitMode; }
    public void fitMode(FitMode f) { this.fitMode = f; }

    public int maxAxisCells() { return maxAxisCells; }
    /**
     * Negative values are clamped to 0, which is the default and stands for no clamp.
     */
    public void maxAxisCells(int n) { this.maxAxisCells = Math.max(0, n); }

    public boolean prettyEdgeEnabled() { return prettyEdgeEnabled; }
    public void prettyEdgeEnabled(boolean v) { this.prettyEdgeEnabled = v; }

    public String prettyEdgeColorMode() { return prettyEdgeColorMode; }
    public void prettyEdgeColorMode(String m) { this.prettyEdgeColorMode = m; }

    public int prettyEdgeColorArgb() { return prettyEdgeColorArgb; }
    public void prettyEdgeColorArgb(int argb) { this.prettyEdgeColorArgb = argb; }

    /** Per-wall override thickness if {@code > 0}, else {@code configDefault}. */
    public double effectivePrettyEdgeThickness(double configDefault) {
        return prettyEdgeThickness > 0 ? prettyEdgeThickness : configDefault;
    }
    /** Raw stored value (0 means "use config"). */
    public double prettyEdgeThicknessRaw() { return prettyEdgeThickness; }
    /**
     * Negative input is stored as 0, so effectivePrettyEdgeThickness falls back to the config
     * default; e.g. -2 gives 0, and with a default of 0.5 the effective value is 0.5.
     */
    public void prettyEdgeThickness(double v) { this.prettyEdgeThickness = Math.max(0, v); }

    public HeadSkin prettyEdgeHeadSkin() { return prettyEdgeHeadSkin; }
    public void prettyEdgeHeadSkin(HeadSkin h) { this.prettyEdgeHeadSkin = h; }

    public UUID prettyEdgeEntity() { return prettyEdgeEntity; }
    public void prettyEdgeEntity(UUID id) { this.prettyEdgeEntity = id; }

    public int processedWidth() { return processedWidth; }
    public int processedHeight() { return processedHeight; }
    /** Update the saved pixel dims after the fit-mode + scale pass. */
    public void processedSize(int w, int h) {
        this.processedWidth = w;
        this.processedHeight = h;
    }

    public List<Frame> frames() { return frames; }
    public int frameCount() { return frames.size(); }
    /**
     * A single frame or none at all counts as not animated.
     */
    public boolean isAnimated() { return frames.size() > 1; }

    public int gridCols() { return gridCols; }
    public int gridRows() { return gridRows; }
    /** Set the tile grid size. */
    public void grid(int cols, int rows) {
        this.gridCols = cols;
        this.gridRows = rows;
    }

    /**
     * Computed in int, so very large grids overflow; with an unset grid (0 x 0) the result is 0.
     */
    public int totalCells() { return gridCols * gridRows; }

    public String worldName() { return worldName; }
    public void worldName(String n) { this.worldName = n; }

    public double originX() { return originX; }
    public double originY() { return originY; }
    public double originZ() { return originZ; }
    public void origin(double x, double y, double z) {
        this.originX = x;
        this.originY = y;
        this.originZ = z;
    }

    public double yawDeg() { return yawDeg; }
    public double pitchDeg() { return pitchDeg; }
    public double rollDeg() { return rollDeg; }
    public void orientation(double yaw, double pitch, double roll) {
        this.yawDeg = yaw;
        this.pitchDeg = pitch;
        this.rollDeg = roll;
    }

    public List<HeadSkin> headSkins() { return headSkins; }

    public int preDedupHeadCount() { return preDedupHeadCount; }
    public void preDedupHeadCount(int n) { this.preDedupHeadCount = Math.max(0, n); }

    public int mergedRegionCount() { return mergedRegionCount; }
    public void mergedRegionCount(int n) { this.mergedRegionCount = Math.max(0, n); }

    public boolean playing() { return playing; }
    public void playing(boolean p) { this.playing = p; }

    public double playbackSpeed() { return playbackSpeed; }
    public void playbackSpeed(double s) { this.playbackSpeed = s; }

    public List<EntityRef> entities() { return entities; }

    public boolean despawned() { return despawned; }
    public void despawned(boolean v) { this.despawned = v; }

    // --- Derived ------------------------------------------------------------------------

    /** Effective heads along one block (Density/8). */
    public double headsPerBlock() { return density / 8.0; }

    /** Scale factor for head geometry (16/Density). */
    public double headScale() { return 16.0 / density; }

    /** Look up a HeadSkin by its UUID. */
    public HeadSkin findHeadSkinById(UUID id) {
        // A linear scan that returns the first match; a null id throws NullPointerException once
        // any head exists, and an empty list returns null.
        for (HeadSkin h : headSkins) {
            if (h.id().equals(id)) return h;
        }
        return null;
    }

    // --- Auxiliary types ----------------------------------------------------------------

    /** Reference to an entity owned by the wall. */
    public static final class EntityRef {
        private int col;
        private int row;
        /** Number of tiles spanned along the wall's X (col) axis — mirrors {@link Chunk#span()}. */
        private int spanCols;
        /** Number of tiles spanned along the wall's Y (row) axis — mirrors {@link Chunk#spanRows()}. */
        private int spanRows;
        private int frameStart;
        private int frameEnd;
        private UUID entityUuid;

        /**
         * The no-arg constructor leaves every field at zero; the getters then report spans of 1,
         * but entityUuid stays null.
         */
        public EntityRef() {}

        public EntityRef(int col, int row, UUID entityUuid) {
            // Defaults to a single tile valid from frame 0, with frameEnd set to 0.
            this(col, row, 1, 1, 0, 0, entityUuid);
        }

        public EntityRef(int col, int row, int spanCols, int spanRows, int frameStart, int frameEnd, UUID entityUuid) {
            this.col = col;
            this.row = row;
            // Spans are clamped to at least 1 and frameStart to at least 0; frameEnd is stored
            // unchecked, so it may be lower than frameStart.
            this.spanCols = Math.max(1, spanCols);
            this.spanRows = Math.max(1, spanRows);
            this.frameStart = Math.max(0, frameStart);
            this.frameEnd = frameEnd;
            this.entityUuid = entityUuid;
        }

        public int col() { return col; }
        public int row() { return row; }
        /**
         * Repeats the constructor clamps, because the no-arg constructor can leave these fields at
         * 0.
         */
        public int spanCols() { return spanCols <= 0 ? 1 : spanCols; }
        public int spanRows() { return spanRows <= 0 ? spanCols() : spanRows; }
        public int frameStart() { return Math.max(0, frameStart); }
        public int frameEnd() { return frameEnd; }
        public void frameEnd(int fe) { this.frameEnd = fe; }
        public UUID entityUuid() { return entityUuid; }
    }

    /** Source image classification. */
    public enum SourceType {
        PNG, JPEG, GIF, WEBP, BMP, TIFF, FRAME_ARCHIVE
    }
}
