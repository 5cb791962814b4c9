package org.inventivetalent.mosaikin.util;

/**
 * Squared-RGB distance helpers. All functions are pure —
 * they only inspect ARGB pixel arrays and never touch Bukkit / NMS.
 */
public final class ColorSimilarity {

    private ColorSimilarity() {}

    /**
     * Mean ARGB value of {@code argb}. Each channel is computed independently
     * (no premultiplied alpha). Returns 0 for empty input.
     */
    public static int meanArgb(int[] argb) {
        // Guards the division by n below.
        if (argb.length == 0) return 0;
        // Long sums so large arrays cannot overflow the per-channel totals.
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        for (int v : argb) {
            sumA += (v >>> 24) & 0xFF;
            sumR += (v >>> 16) & 0xFF;
            sumG += (v >>> 8) & 0xFF;
            sumB += v & 0xFF;
        }
        int n = argb.length;
        // Integer division truncates, so channel means round down, for example (10 + 11) / 2 = 10.
        int a = (int) (sumA / n);
        int r = (int) (sumR / n);
        int g = (int) (sumG / n);
        int b = (int) (sumB / n);
        // Alpha above 127 shifted left by 24 sets the sign bit; the int is negative but the bits
        // stay correct.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Fraction of pixels in {@code argb} whose RGB distance to
     * {@code mean} is within {@code rgbThreshold} (alpha not considered).
     * Returns 1.0 for empty input.
     */
    public static double fractionWithinThreshold(int[] argb, int mean, int rgbThreshold) {
        // An empty buffer counts as fully uniform.
        if (argb.length == 0) return 1.0;
        int mr = (mean >>> 16) & 0xFF;
        int mg = (mean >>> 8) & 0xFF;
        int mb = mean & 0xFF;
        // Comparing squared distances avoids a square root; long keeps a large threshold from
        // overflowing.
        long thresholdSq = (long) rgbThreshold * rgbThreshold;
        int withinMean = 0;
        for (int v : argb) {
            int dr = ((v >>> 16) & 0xFF) - mr;
            int dg = ((v >>> 8) & 0xFF) - mg;
            int db = (v & 0xFF) - mb;
            // Maximum squared distance is 3 × 255² = 195075, so a threshold of 338 or more accepts
            // every pixel.
            long d2 = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (d2 <= thresholdSq) withinMean++;
        }
        return (double) withinMean / argb.length;
    }

    /**
     * Coarse alpha rule: returns true if there's significant alpha variance across the buffer
     * (max alpha − min alpha > {@code alphaTolerance}).
     */
    public static boolean alphaEdgeViolation(int[] argb, int alphaTolerance) {
        // An empty buffer never counts as a violation.
        if (argb.length == 0) return false;
        // Starting at the extremes means the first pixel sets both bounds.
        int minA = 255, maxA = 0;
        for (int v : argb) {
            int a = (v >>> 24) & 0xFF;
            if (a < minA) minA = a;
            if (a > maxA) maxA = a;
            // Returns as soon as the spread exceeds the tolerance instead of scanning the rest.
            if (maxA - minA > alphaTolerance) return true;
        }
        return false;
    }

    /* ───────────── 8×8 block mean ─────────────
     *
     * Each output cell of the 8×8 grid is the mean of one
     * N_W×N_H block of the source buffer, where N_W = srcWidth/8 and
     * N_H = srcHeight/8.
     */

    /**
     * Compute the mean ARGB for each of the 64 cells of an 8×8 grid by
     * averaging the corresponding {@code blockN×blockN} block of
     * {@code src}. {@code src.length} must equal {@code srcWidth * srcWidth}
     * (square source). The returned array is laid out row-major:
     * {@code out[oy * 8 + ox]} is the cell at column {@code ox} row {@code oy}.
     *
     * <p>Shortcut for square-grid usage. For non-square sources,
     * use {@link #blockAverage(int[], int, int, int, int)}.</p>
     *
     * @param src    ARGB32 array of size {@code srcWidth * srcWidth}
     * @param srcWidth source dimension (must be {@code 8 * blockN})
     * @param blockN cell side length in source pixels
     */
    public static int[] blockAverage(int[] src, int srcWidth, int blockN) {
        return blockAverage(src, srcWidth, srcWidth, blockN, blockN);
    }

    /**
     * Compute the mean ARGB for each of the 8×8 cells of a {@code srcWidth × srcHeight}
     * source. Each cell averages {@code blockW × blockH} source pixels; {@code srcWidth}
     * must equal {@code 8 * blockW} and {@code srcHeight} must equal {@code 8 * blockH}.
     *
     * <p>Returned array is laid out row-major: {@code out[oy * 8 + ox]} is
     * the cell at column {@code ox} row {@code oy}.</p>
     *
     * @param src ARGB32 array of size {@code srcWidth * srcHeight}
     */
    public static int[] blockAverage(int[] src, int srcWidth, int srcHeight, int blockW, int blockH) {
        // The grid is always 8 × 8, so each dimension must divide exactly into 8 blocks; a 64 × 32
        // source needs blockW 8 and blockH 4.
        if (srcWidth != 8 * blockW)  throw new IllegalArgumentException("srcWidth=" + srcWidth + " must equal 8 * blockW=" + (8 * blockW));
        if (srcHeight != 8 * blockH) throw new IllegalArgumentException("srcHeight=" + srcHeight + " must equal 8 * blockH=" + (8 * blockH));
        // Checked after the block checks, so src is indexed only when the dimensions agree with
        // its length.
        if (src.length != srcWidth * srcHeight)
            throw new IllegalArgumentException("src.length=" + src.length + " != srcWidth*srcHeight=" + (srcWidth * srcHeight));
        int[] out = new int[64];
        // If both block sizes are 0, srcWidth and srcHeight are 0, an empty src passes the checks,
        // and the divisions below throw ArithmeticException.
        int block = blockW * blockH;
        for (int oy = 0; oy < 8; oy++) {
            for (int ox = 0; ox < 8; ox++) {
                long sA = 0, sR = 0, sG = 0, sB = 0;
                int baseY = oy * blockH;
                int baseX = ox * blockW;
                for (int dy = 0; dy < blockH; dy++) {
                    // Row-major source: pixel (x, y) is at y × srcWidth + x.
                    int row = (baseY + dy) * srcWidth;
                    for (int dx = 0; dx < blockW; dx++) {
                        int v = src[row + baseX + dx];
                        sA += (v >>> 24) & 0xFF;
                        sR += (v >>> 16) & 0xFF;
                        sG += (v >>> 8) & 0xFF;
                        sB += v & 0xFF;
                    }
                }
                int a = (int) (sA / block);
                int r = (int) (sR / block);
                int g = (int) (sG / block);
                int b = (int) (sB / block);
                out[oy * 8 + ox] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    /**
     * Fraction of source pixels whose value falls within {@code rgbThreshold}
     * (RGB distance) of the mean of their 8×8-grid cell. A more tolerant
     * alternative to {@link #fractionWithinThreshold}.
     *
     * <p>Shortcut for square-grid usage. For non-square sources,
     * use {@link #blockwiseFractionWithinThreshold(int[], int, int, int, int, int)}.</p>
     *
     * @param src square ARGB32 array of size {@code srcWidth * srcWidth}
     * @param srcWidth source dimension (must be {@code 8 * blockN})
     * @param blockN cell side length in source pixels
     */
    public static double blockwiseFractionWithinThreshold(int[] src, int srcWidth, int blockN, int rgbThreshold) {
        return blockwiseFractionWithinThreshold(src, srcWidth, srcWidth, blockN, blockN, rgbThreshold);
    }

    /**
     * Fraction of source pixels whose value falls within {@code rgbThreshold}
     * (RGB distance) of the mean of their 8×8-grid cell on the
     * {@code srcWidth × srcHeight} source. Cell is {@code blockW × blockH} pixels.
     *
     * @param src rectangular ARGB32 array of size {@code srcWidth * srcHeight}
     */
    public static double blockwiseFractionWithinThreshold(int[] src, int srcWidth, int srcHeight, int blockW, int blockH, int rgbThreshold) {
        // Repeats the checks so the error names this method's arguments before blockAverage would
        // check them again.
        if (srcWidth != 8 * blockW)  throw new IllegalArgumentException("srcWidth=" + srcWidth + " must equal 8 * blockW=" + (8 * blockW));
        if (srcHeight != 8 * blockH) throw new IllegalArgumentException("srcHeight=" + srcHeight + " must equal 8 * blockH=" + (8 * blockH));
        if (src.length != srcWidth * srcHeight)
            throw new IllegalArgumentException("src.length=" + src.length + " != srcWidth*srcHeight=" + (srcWidth * srcHeight));
        int[] means = blockAverage(src, srcWidth, srcHeight, blockW, blockH);
        long thresholdSq = (long) rgbThreshold * rgbThreshold;

        int within = 0;
        // Every source pixel lies in exactly one cell, so the denominator is the full pixel count.
        int total = src.length;
        for (int oy = 0; oy < 8; oy++) {
            for (int ox = 0; ox < 8; ox++) {
                // Each pixel is compared against its own cell mean; alpha is ignored.
                int mean = means[oy * 8 + ox];
                int mr = (mean >>> 16) & 0xFF;
                int mg = (mean >>> 8) & 0xFF;
                int mb = mean & 0xFF;
                int baseY = oy * blockH;
                int baseX = ox * blockW;
                for (int dy = 0; dy < blockH; dy++) {
                    int row = (baseY + dy) * srcWidth;
                    for (int dx = 0; dx < blockW; dx++) {
                        int v = src[row + baseX + dx];
                        int dr = ((v >>> 16) & 0xFF) - mr;
                        int dg = ((v >>> 8) & 0xFF) - mg;
                        int db = (v & 0xFF) - mb;
                        long d2 = (long) dr * dr + (long) dg * dg + (long) db * db;
                        if (d2 <= thresholdSq) within++;
                    }
                }
            }
        }
        return (double) within / total;
    }
}
