/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * No task id or isSync, unlike Bukkit's.
 */
public interface BukkitTask {
    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
