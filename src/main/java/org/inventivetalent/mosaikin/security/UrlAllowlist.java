package org.inventivetalent.mosaikin.security;

import java.net.IDN;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/**
 * Pure allowlist check for HTTP(S) request URLs. When the allowlist is enabled,
 * only the configured host set is accepted; when disabled, any host passes.
 */
public final class UrlAllowlist {

    private final boolean enabled;
    private final List<String> hosts;

    public UrlAllowlist(boolean enabled, List<String> hosts) {
        this.enabled = enabled;
        this.hosts = hosts;
    }

    /**
     * @return {@code null} if the host passes the gate (allowlist off, or host
     *         matched), or a short reason string to attach to an operator warning
     *         when the gate rejects.
     */
    public String reject(String url) {
        // A disabled allowlist accepts everything, including unparseable URLs.
        if (!enabled) return null;
        String host = hostOf(url);
        if (host == null) return "could not parse host (expected http:// or https://)";
        if (matches(host, hosts)) return null;
        return "host \"" + host + "\" is not on the allowlist";
    }

    /**
     * Extract the host portion of a {@code http://} or {@code https://} URL,
     * IDNA-normalised to ASCII and lowercased. Returns {@code null} for
     * non-HTTP(S) schemes, malformed URIs, missing/empty hosts.
     */
    public static String hostOf(String url) {
        if (url == null) return null;
        String lower = url.stripLeading().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return null;
        try {
            URI uri = URI.create(url.stripLeading());
            String host = uri.getHost();
            // URI.getHost returns null for hosts it cannot parse as server-based authority (e.g.
            // underscores), which is treated the same as a missing host.
            if (host == null || host.isEmpty()) return null;
            return asciiLower(host);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Match a host against an allowlist of patterns. Bare hosts match exactly
     * (case-insensitive after IDNA → ASCII); {@code *.example.com} matches any
     * single-label prefix ({@code foo.example.com} matches, {@code a.b.example.com}
     * does not).
     */
    public static boolean matches(String host, List<String> hosts) {
        if (host == null || hosts == null) return false;
        String h = asciiLower(host);
        for (String pattern : hosts) {
            if (pattern == null) continue;
            String p = asciiLower(pattern);
            if (p.startsWith("*.")) {
                // Keeping the leading dot means "example.com" itself never matches
                // "*.example.com": its prefix is empty.
                String suffix = p.substring(1); // ".example.com"
                if (h.endsWith(suffix)) {
                    String prefix = h.substring(0, h.length() - suffix.length());
                    // Exactly one label is allowed: "a.b.example.com" leaves prefix "a.b", which
                    // contains a dot and is rejected.
                    if (!prefix.isEmpty() && !prefix.contains(".")) return true;
                }
            } else if (h.equals(p)) {
                return true;
            }
        }
        return false;
    }

    private static String asciiLower(String host) {
        try {
            // If IDNA conversion throws, the raw host is only lowercased, so non-ASCII input can
            // still be compared, just without punycode.
            return IDN.toASCII(host, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return host.toLowerCase(Locale.ROOT);
        }
    }
}
