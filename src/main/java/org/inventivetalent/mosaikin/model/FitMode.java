package org.inventivetalent.mosaikin.model;

/**
 * How a source image is fit inside the wall's processed size.
 */
public enum FitMode {
    /** Resize without preserving aspect; may distort. */
    STRETCH,
    /** Preserve aspect; letterbox/pillarbox. */
    FIT,
    /** Preserve aspect; center-crop to fill the target; no borders. */
    CROP
}
