package org.inventivetalent.mosaikin.util;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Coordinate string parsing helpers.
 */
public final class Numbers {

    private Numbers() {}

    /**
     * Parse a single coordinate token. Accepts:
     * - bare numbers / decimals: {@code "5"}, {@code "-3"}, {@code "2.5"}
     * - Minecraft-style {@code ~} (relative to {@code base}): {@code "~"}, {@code "~2"}, {@code "~-3.5"}
     * Returns null on malformed input — callers should fall back appropriately.
     */
    public static Double parseRelative(String token, double base) {
        if (token == null) return null;
        token = token.trim();
        // A bare "~" means the base value itself; substring(1) would be "" and fail to parse.
        if (token.equals("~")) return base;
        if (token.startsWith("~")) {
            try {
                // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1e3", so
                // "~NaN" yields NaN.
                double delta = Double.parseDouble(token.substring(1));
                return base + delta;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            return Double.parseDouble(token);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse x/y/z tokens against a base location using {@code ~} semantics and
     * return the resulting location, keeping the base's world, yaw and pitch.
     * Each token must be {@code "~"}, {@code "~N"}, or a literal number.
     */
    public static Location parseLocation(Location base, String xTok, String yTok, String zTok) {
        // Any null or unparseable token gives null rather than a partial location.
        if (base == null) return null;
        Double x = parseRelative(xTok, base.getX());
        Double y = parseRelative(yTok, base.getY());
        Double z = parseRelative(zTok, base.getZ());
        if (x == null || y == null || z == null) return null;
        return new Location(base.getWorld(), x, y, z, base.getYaw(), base.getPitch());
    }

    /**
     * Convenience for command parsers: resolve coords relative to the player's
     * current location. Returns null on any malformed token.
     */
    public static Location parseLocation(Player viewer, String xTok, String yTok, String zTok) {
        // Yaw and pitch are copied from the player's current location.
        return viewer == null ? null : parseLocation(viewer.getLocation(), xTok, yTok, zTok);
    }
}
