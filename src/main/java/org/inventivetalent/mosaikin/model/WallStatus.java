package org.inventivetalent.mosaikin.model;

/** Lifecycle states of a {@link Wall}. */
public enum WallStatus {
    /**
     * Initial status of every new Wall.
     */
    DRAFT,
    PACKED,
    GENERATING,
    READY,
    ERRORED
}
