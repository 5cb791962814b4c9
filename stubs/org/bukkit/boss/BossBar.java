/* Stand-in for the Paper server API: a plain replacement written for this project, doing just what the plug-in calls. */
package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A boss bar; every change of title or progress is printed for each player it is shown to. */
public final class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private double progress = 1.0;

    /**
     * Colour and style are ignored here; Bukkit's bar keeps and shows them.
     */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed) show();
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        boolean changed = progress != this.progress;
        this.progress = progress;
        if (changed) show();
    }

    public void addPlayer(Player player) {
        players.add(player);
        show();
    }

    public void removeAll() {
        for (Player p : players) Bukkit.output().accept(p.getName() + " boss bar removed: " + title);
        players.clear();
    }

    private void show() {
        for (Player p : players) {
            Bukkit.output().accept(p.getName() + " boss bar: " + title + " [" + Math.round(progress * 100) + "%]");
        }
    }
}
