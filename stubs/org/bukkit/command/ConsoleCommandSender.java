/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;

/** The console: holds every permission and prints what it receives as plain text. */
public final class ConsoleCommandSender implements CommandSender {
    @Override public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(Component message) {
        Bukkit.output().accept(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public boolean hasPermission(String permission) { return true; }
}
