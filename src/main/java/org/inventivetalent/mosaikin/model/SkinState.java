package org.inventivetalent.mosaikin.model;

/** Lifecycle state of a {@link HeadSkin} as it moves through upload/signing. */
public enum SkinState {
    /**
     * Initial state assigned by the HeadSkin constructor.
     */
    PENDING,
    SUBMITTED,
    COMPLETED,
    ERRORED
}
