package org.inventivetalent.mosaikin.model;

/**
 * The six faces of a player head, each with its rectangle in the head layer of a 64×64 skin.
 * {@code u0, v0} is the top-left pixel of the face, {@code u1, v1} the exclusive bottom-right.
 */
public enum Face {
    /**
     * Every rectangle is 8×8, the same size as one tile cut by ChunkExtractor.
     */
    FRONT(8, 8, 16, 16),
    BACK(24, 8, 32, 16),
    RIGHT(0, 8, 8, 16),
    LEFT(16, 8, 24, 16),
    TOP(8, 0, 16, 8),
    BOTTOM(16, 0, 24, 8);

    /** Order in which a head's chunks are assigned to faces. */
    public static final Face[] PACK_ORDER = { FRONT, BACK, RIGHT, LEFT, TOP, BOTTOM };

    public final int u0;
    public final int v0;
    public final int u1;
    public final int v1;

    Face(int u0, int v0, int u1, int v1) {
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    /**
     * 8 for every face.
     */
    public int width() { return u1 - u0; }
    public int height() { return v1 - v0; }
}
