package org.inventivetalent.mosaikin.model;

/**
 * One mosaic chunk. With {@code span == 1} it is a single tile of the wall grid; with a
 * larger span it covers a {@code spanCols x spanRows} block of tiles.
 * {@link #frameIndex()}/{@link #col()}/{@link #row()} are the chunk's <em>top-left</em>
 * tile coordinates inside the wall.
 */
public final class Chunk {

    private final int frameIndex;
    private final int col;
    private final int row;
    private final String hash;
    private Face face;
    /** Width of the chunk in tiles. */
    private int span;
    /**
     * Height of the chunk in tiles. Read with {@link #spanRows()}, which falls back to
     * {@link #spanCols()} when this value is unset.
     */
    private int spanRows;

    /** Back-reference set when this chunk is added to a {@link HeadSkin}. Transient. */
    private transient HeadSkin head;

    public Chunk(int frameIndex, int col, int row, String hash) {
        this.frameIndex = frameIndex;
        this.col = col;
        this.row = row;
        this.hash = hash;
        // Both spans start at 1 so a fresh chunk is one tile; a value of 0 or less would only
        // arise from direct field access, and the getters still report it as 1.
        this.span = 1;
        this.spanRows = 1;
    }

    public int frameIndex() { return frameIndex; }
    public int col() { return col; }
    public int row() { return row; }
    public String hash() { return hash; }

    public Face face() { return face; }
    public void face(Face f) { this.face = f; }

    /** Same as {@link #spanCols()}. */
    public int span() { return spanCols(); }

    /** Span in tiles along the X (column) axis. Never less than 1. */
    public int spanCols() { return span <= 0 ? 1 : span; }
    /** Span in tiles along the Y (row) axis; falls back to {@link #spanCols()} when unset. */
    public int spanRows() { return spanRows <= 0 ? spanCols() : spanRows; }
    public void spanCols(int s) { this.span = Math.max(1, s); }
    public void spanRows(int s) { this.spanRows = Math.max(1, s); }
    /**
     * Sets a square span; use spanCols(int)/spanRows(int) separately for a rectangular block, e.g.
     * span(2) gives a 2x2 block covering four tiles.
     */
    public void span(int s) { spanCols(s); spanRows(s); }

    /** Back-reference to the owning {@link HeadSkin} (set by {@link HeadSkin#addChunk(Chunk)}). */
    public HeadSkin head() { return head; }
    /**
     * Normally set only by HeadSkin.addChunk; the field is transient, so after deserialization it
     * is null until re-linked.
     */
    public void head(HeadSkin h) { this.head = h; }
}
