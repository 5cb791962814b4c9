package org.inventivetalent.mosaikin.model;

/**
 * One frame of a wall (for static walls, a single entry): its timing and its file in the
 * wall cache.
 */
public final class Frame {

    private final int index;
    /** Delay of this frame in milliseconds. */
    private final int delayMs;
    /** File name of this frame in the wall cache. */
    private final String cacheFile;

    /**
     * Index, delay and cache file are fixed at construction; no range check is made, so a zero or
     * negative delay is stored as given.
     */
    public Frame(int index, int delayMs, String cacheFile) {
        this.index = index;
        this.delayMs = delayMs;
        this.cacheFile = cacheFile;
    }

    public int index() { return index; }
    public int delayMs() { return delayMs; }
    public String cacheFile() { return cacheFile; }
}
