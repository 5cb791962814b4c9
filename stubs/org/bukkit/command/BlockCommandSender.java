/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.command;

import org.bukkit.block.Block;

/** A command block; the stand-in server has none. */
public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
