/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    PluginMeta getPluginMeta();

    Logger getLogger();

    File getDataFolder();

    void onEnable();

    void onDisable();
}
