/*
 * Builds Adventure chat components for the plugin's command output. The sender helpers put an aqua
 * "[Mosaikin] " tag in front and colour plain text by severity: grey for info, green for ok,
 * yellow for warn and red for err. The factory methods return clickable or hover-annotated
 * fragments that callers pass on to line or send. The only state is the shared prefix component,
 * which never changes.
 */
package org.inventivetalent.mosaikin.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;

/**
 * Centralised chat-formatting helpers so every player-facing message looks
 * consistent, including clickable command chips and hover tooltips.
 */
public final class Msg {

    /**
     * Adventure components are immutable, so append returns a new component and every sender can
     * reuse this one prefix.
     */
    private static final Component PREFIX = Component.text("[Mosaikin] ", NamedTextColor.AQUA);

    private Msg() {}

    public static void info(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.GRAY)));
    }

    /**
     * Unlike the String overload, the body keeps whatever styling the caller gave it; the prefix
     * is rebuilt inline with the same text and colour as PREFIX.
     */
    public static void info(CommandSender to, Component body) {
        to.sendMessage(Component.text("[Mosaikin] ", NamedTextColor.AQUA).append(body));
    }

    public static void ok(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.GREEN)));
    }

    public static void warn(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.YELLOW)));
    }

    public static void err(CommandSender to, String text) {
        to.sendMessage(PREFIX.append(Component.text(text, NamedTextColor.RED)));
    }

    public static void send(CommandSender to, Component body) {
        to.sendMessage(PREFIX.append(body));
    }

    /**
     * Extras are appended in order after the grey lead text with no separators, so callers add
     * sp() between chips themselves; with no extras only the lead is sent.
     */
    public static void line(CommandSender to, String lead, Component... extras) {
        Component msg = PREFIX.append(Component.text(lead, NamedTextColor.GRAY));
        for (Component p : extras) msg = msg.append(p);
        to.sendMessage(msg);
    }

    /** Clickable button rendered in {@code [ ... ]} brackets that runs a command. */
    public static Component button(String label, NamedTextColor color, String command, String tooltip) {
        // The hover text always ends with the command, so a null tooltip leaves only that line;
        // e.g. label "Stop" and command "/m stop" give "[Stop]" hovering "Click to run: /m stop".
        return chip(label, color, ClickEvent.runCommand(command),
                tooltip != null ? tooltip + "\nClick to run: " + command
                                : "Click to run: " + command);
    }

    /** Clickable chip that prefills the chat command (does NOT run). */
    public static Component suggest(String label, NamedTextColor color, String commandPrefix, String tooltip) {
        // suggestCommand only fills the chat box, leaving the player to finish and send the
        // command.
        return chip(label, color, ClickEvent.suggestCommand(commandPrefix),
                tooltip != null ? tooltip + "\nClick to prefill: " + commandPrefix
                                : "Click to prefill: " + commandPrefix);
    }

    /** Inline aqua command reference that prefills on click. */
    public static Component cmdSuggest(String display, String prefix, String tooltip) {
        // Unlike suggest, the text has no brackets and is always aqua, so it reads as part of a
        // sentence.
        return Component.text(display, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.suggestCommand(prefix))
                .hoverEvent(HoverEvent.showText(Component.text(
                        (tooltip != null ? tooltip + "\n" : "") + "Click to prefill: " + prefix,
                        NamedTextColor.GRAY)));
    }

    /** Inline command reference that runs on click. */
    public static Component cmdRun(String display, String command, String tooltip) {
        return Component.text(display, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(Component.text(
                        (tooltip != null ? tooltip + "\n" : "") + "Click to run: " + command,
                        NamedTextColor.GRAY)));
    }

    /** Disabled / dimmed chip. */
    public static Component disabled(String label, String tooltip) {
        // It has no click event, so clicking does nothing, and a null tooltip means no hover
        // either.
        Component c = Component.text("[" + label + "]", NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, true);
        if (tooltip != null) {
            c = c.hoverEvent(HoverEvent.showText(Component.text(tooltip, NamedTextColor.GRAY)));
        }
        return c;
    }

    /**
     * Both callers always build a non-null tooltip, so the hover event is always set here.
     */
    private static Component chip(String label, NamedTextColor color, ClickEvent click, String tooltip) {
        return Component.text("[" + label + "]", color)
                .clickEvent(click)
                .hoverEvent(HoverEvent.showText(Component.text(tooltip, NamedTextColor.GRAY)));
    }

    /**
     * A grey single space, used to separate chips within one line.
     */
    public static Component sp() {
        return Component.text(" ", NamedTextColor.GRAY);
    }

    public static void blank(CommandSender to) {
        // Sends an empty component with no prefix, which shows as a blank chat line.
        to.sendMessage(Component.empty());
    }
}
