/* Stand-in for the usage-statistics sender the plug-in ships: it sends nothing. */
package org.inventivetalent.bukkit;

import org.bukkit.plugin.Plugin;

public final class Metrics {
    public Metrics(Plugin plugin, int serviceId) {
    }
}
