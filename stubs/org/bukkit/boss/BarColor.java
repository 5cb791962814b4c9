/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.boss;

public enum BarColor {
    BLUE
}
