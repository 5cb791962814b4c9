/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package com.destroystokyo.paper.profile;

/**
 * Paper's getSignature is absent here; only signature() gives it.
 */
public record ProfileProperty(String name, String value, String signature) {
    public String getName() { return name; }
    public String getValue() { return value; }
}
