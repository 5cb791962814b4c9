/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    Location getLocation();
}
