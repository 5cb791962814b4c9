package org.inventivetalent.mosaikin.skin;

import java.util.EnumMap;
import java.util.Map;

import org.inventivetalent.mosaikin.model.Face;

/**
 * Per-face debug tint. When enabled (<code>size &gt; 0</code>), a small colored
 * marker is painted in a corner of every face before the skin PNG is written,
 * so adjacent faces are easy to tell apart.
 */
public final class FaceDebugTint {

    private FaceDebugTint() {
    }

    private static int size = 0;

    private static final Map<Face, Integer> COLORS = new EnumMap<>(Face.class);

    static {
        // Opaque ARGB values, one distinct color per face.
        COLORS.put(Face.FRONT, 0xFFFF0000);
        COLORS.put(Face.BACK, 0xFF00FF00);
        COLORS.put(Face.RIGHT, 0xFF0000FF);
        COLORS.put(Face.LEFT, 0xFFFFFF00);
        COLORS.put(Face.TOP, 0xFFFF00FF);
        COLORS.put(Face.BOTTOM, 0xFF00FFFF);
    }

    /**
     * Marker side length in pixels. {@code 0} = disabled.
     */
    public static int size() { return size; }

    public static boolean enabled() { return size > 0; }

    /**
     * Values outside 0..8 are clamped; anything at or below 0 disables tinting.
     */
    public static void size(int v) { size = Math.clamp(v, 0, 8); }

    public static int colorFor(Face face) {
        // White is returned for any face without an entry.
        return COLORS.getOrDefault(face, 0xFFFFFFFF);
    }
}
