package org.inventivetalent.mosaikin.ui;

import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Sink for generation-pipeline progress events. Implementations decide where
 * the events end up — a player's boss bar, or nothing (NOOP).
 *
 * <p>The boss bar implementation hops to the main scheduler internally for
 * its boss bar updates.</p>
 *
 * <p>Construction is via static factories:
 * - {@link #noop()} — no UI
 * - {@link #bossBarFor(Player)} — renders an MC boss bar for an online player
 */
public abstract class ProgressReporter {

    /** Begin the workflow for {@code wallName} with {@code totalHeads} heads. */
    public abstract void start(String wallName, int totalHeads);

    /** Switch to a high-level phase visible in the boss bar title (e.g. "submitting"). */
    public abstract void phase(String name);

    /** One submit step has completed. */
    public abstract void tickSubmit();

    /** One step has completed. */
    public abstract void tickComplete();

    /** Generation finished. Removes the boss bar and prints a one-line summary. */
    public abstract void finish();

    /** No-op reporter for headless runs. */
    public static ProgressReporter noop() {
        // Every method is empty, so callers can report progress unconditionally without checking
        // which reporter they hold.
        return new ProgressReporter() {
            @Override public void start(String w, int t) {}
            @Override public void phase(String n) {}
            @Override public void tickSubmit() {}
            @Override public void tickComplete() {}
            @Override public void finish() {}
        };
    }

    /** Boss bar that displays pipeline progress to {@code viewer}. */
    public static ProgressReporter bossBarFor(Player viewer) {
        // The reporter does nothing until start(); the bar itself is created later on the main
        // thread.
        return new BossBarReporter(viewer);
    }

    /* ───────────── BossBar implementation ───────────── */

    private static final class BossBarReporter extends ProgressReporter {
        private final Player viewer;
        /**
         * Written only inside main-thread tasks, so it stays null until the task queued by start()
         * has run, and refresh() skips until then.
         */
        private BossBar bar;
        private String wallName = "";
        /**
         * Counters and phase are volatile or atomic because ticks may arrive from worker threads
         * while refresh tasks read them on the main thread.
         */
        private volatile int total;
        private final AtomicInteger submitted = new AtomicInteger();
        private final AtomicInteger completed = new AtomicInteger();
        private volatile String phase = "submitting";
        private volatile long startedAtMs;

        BossBarReporter(Player viewer) {
            this.viewer = viewer;
        }

        @Override
        public void start(String wallName, int totalHeads) {
            this.wallName = wallName;
            this.total = totalHeads;
            // The ETA baseline is taken here, so a second start() restarts both the counts and the
            // estimate.
            this.startedAtMs = System.currentTimeMillis();
            this.submitted.set(0);
            this.completed.set(0);
            // Bukkit boss bars must be created and changed on the main thread, so creation is
            // queued rather than done inline.
            Bukkit.getScheduler().runTask(pluginOrNull(), () -> {
                bar = Bukkit.createBossBar(
                    "Mosaikin: " + wallName + " — starting",
                    BarColor.BLUE,
                    BarStyle.SEGMENTED_10);
                bar.setProgress(0);
                // An offline viewer gets no bar, but refresh() still updates the detached bar.
                if (viewer != null && viewer.isOnline()) bar.addPlayer(viewer);
            });
        }

        /**
         * Every tick queues one main-thread task, so many rapid ticks mean many queued refreshes.
         */
        @Override public void phase(String name) { this.phase = name; refresh(); }

        @Override public void tickSubmit() { submitted.incrementAndGet(); refresh(); }

        @Override public void tickComplete() { completed.incrementAndGet(); refresh(); }

        @Override
        public void finish() {
            Bukkit.getScheduler().runTask(pluginOrNull(), () -> {
                if (bar != null) {
                    // The bar is forced full even when fewer than total steps completed; the title
                    // still shows the real count.
                    bar.setProgress(1.0);
                    bar.setTitle("Mosaikin: " + wallName + " — done (" + completed.get() + "/" + total + ")");
                    // Leave the boss bar visible for ~3 s so the player can read the final one-liner,
                    // then remove it.
                    Bukkit.getScheduler().runTaskLater(pluginOrNull(), () -> {
                        // 60 ticks is about 3 s at 20 ticks per second.
                        if (bar != null) bar.removeAll();
                    }, 60L);
                }
            });
            // The chat summary is sent from the calling thread immediately and may reach the
            // player before the queued bar update.
            if (viewer != null && viewer.isOnline()) {
                viewer.sendMessage(Component.text(
                    "Mosaikin: " + wallName + " generation finished (" + completed.get() + "/" + total + ").")
                    .color(NamedTextColor.AQUA));
            }
        }

        private void refresh() {
            Bukkit.getScheduler().runTask(pluginOrNull(), () -> {
                if (bar == null) return;
                // The submit count drives the bar only while the phase is exactly "submitting";
                // any other name switches to the completed count.
                int progressCount = phase.equals("submitting") ? submitted.get() : completed.get();
                double fraction = total == 0 ? 0.0 : (double) progressCount / total;
                // Clamped because counts can exceed total, for example 12 ticks against a total of
                // 10 would give 1.2.
                fraction = Math.clamp(fraction, 0.0, 1.0);
                bar.setProgress(fraction);

                // Single-line title with phase, counts, and (when we have a baseline) ETA.
                StringBuilder title = new StringBuilder("Mosaikin: ")
                    .append(wallName).append(" — ").append(phase)
                    .append(" (").append(progressCount).append('/').append(total).append(')');
                // The ETA always uses completed steps, even during the submitting phase.
                String eta = formatEta(completed.get(), total, startedAtMs);
                if (eta != null) title.append(" — ETA ").append(eta);
                bar.setTitle(title.toString());
            });
        }

        /** Compute ETA from completed/total + elapsed time. Returns null until we have enough data. */
        private static String formatEta(int done, int total, long startedAtMs) {
            // No estimate before the first completion, with no known total, or once everything is
            // done.
            if (done <= 0 || total <= 0 || done >= total) return null;
            long elapsed = System.currentTimeMillis() - startedAtMs;
            if (elapsed <= 0) return null;
            // Linear extrapolation: remaining = (elapsed / done) * (total - done).
            long remainingMs = (elapsed * (total - done)) / done;
            long s = Math.max(0, remainingMs / 1000);
            if (s < 60) return s + "s";
            long m = s / 60;
            long sec = s % 60;
            if (m < 60) return m + "m " + sec + "s";
            long h = m / 60;
            long min = m % 60;
            return h + "h " + min + "m";
        }

        private static Plugin pluginOrNull() {
            // Looked up by name on every call; if no plugin of that name is loaded this returns
            // null.
            return Bukkit.getPluginManager().getPlugin("Mosaikin");
        }
    }
}
