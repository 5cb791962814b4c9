package org.inventivetalent.mosaikin.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Stable hashes. Pure JDK; no Bukkit.
 */
public final class Hashing {

    private Hashing() {}

    /**
     * SHA-256 of {@code argb}, hexadecimal, prefixed with {@code "sha256:"}.
     * Big-endian bytes of each ARGB int are used (so the hash is independent
     * of the host's native byte order).
     */
    public static String sha256OfArgb(int[] argb) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Big-endian so each int hashes as its A, R, G, B bytes in that order on every host.
            ByteBuffer buf = ByteBuffer.allocate(argb.length * 4).order(ByteOrder.BIG_ENDIAN);
            for (int v : argb) buf.putInt(v);
            // The "sha256:" prefix tags the algorithm in stored hashes.
            return "sha256:" + HexFormat.of().formatHex(md.digest(buf.array()));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the JVM spec.
            throw new IllegalStateException(e);
        }
    }

    /**
     * SHA-256 over {@code inputs} (UTF-8, null as empty) in order, each followed by a {@code 0x00}
     * delimiter, returned as {@code "sha256:<hex>"}.
     */
    public static String sha256OfStrings(List<String> inputs) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String in : inputs) {
                // null and "" produce the same bytes and so the same hash.
                md.update((in == null ? "" : in).getBytes(StandardCharsets.UTF_8));
                // The 0x00 after each string keeps ["ab","c"] and ["a","bc"] apart; strings that
                // contain a NUL can still collide.
                md.update((byte) 0);
            }
            return "sha256:" + HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
