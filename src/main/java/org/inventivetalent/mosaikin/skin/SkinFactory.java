package org.inventivetalent.mosaikin.skin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.inventivetalent.mosaikin.config.PluginConfig;
import org.inventivetalent.mosaikin.lib.mineskin.ClientBuilder;
import org.inventivetalent.mosaikin.lib.mineskin.JsoupRequestHandler;
import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClient;
import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClientImpl;
import org.inventivetalent.mosaikin.lib.mineskin.data.SkinInfo;
import org.inventivetalent.mosaikin.lib.mineskin.data.Visibility;
import org.inventivetalent.mosaikin.lib.mineskin.exception.MineSkinRequestException;
import org.inventivetalent.mosaikin.lib.mineskin.options.GenerateQueueOptions;
import org.inventivetalent.mosaikin.lib.mineskin.request.GenerateRequest;
import org.inventivetalent.mosaikin.lib.mineskin.response.QueueResponse;
import org.inventivetalent.mosaikin.model.HeadSkin;
import org.inventivetalent.mosaikin.model.SkinState;
import org.inventivetalent.mosaikin.model.Wall;
import org.inventivetalent.mosaikin.model.WallStatus;
import org.inventivetalent.mosaikin.persistence.WallRepository;
import org.inventivetalent.mosaikin.ui.ProgressReporter;

/**
 * Drives the MineSkin upload + polling lifecycle for one wall's head skins.
 * <p>
 * Uses the async {@link MineSkinClient} API: {@code client.queue().submit(request)}
 * returns a CompletableFuture for the queued upload; then
 * {@code qr.getJob().waitForCompletion(client)} completes once the job is done; then
 * {@code ref.getOrLoadSkin(client)} fetches the {@link SkinInfo}.
 * <p>
 * Public API:
 * <ul>
 *   <li>{@link #generate(Wall, Path, ProgressReporter)} — start generation for a wall.
 *       Submits up to {@link #BATCH_SIZE} heads to MineSkin in parallel; persists state
 *       after each completes.</li>
 *   <li>{@link #cancel(Wall)} — best-effort cancel; drops in-flight futures.</li>
 *   <li>{@link #resumeIncomplete(WallRepository)} — re-attach to walls in
 *       {@code status=generating}, re-submitting any heads stuck in
 *       {@code SUBMITTED} state.</li>
 * </ul>
 */
public final class SkinFactory {
    /** Concurrent in-flight submissions per wall. */
    private static final int BATCH_SIZE = 64;

    private final Plugin plugin;
    private final Logger logger;
    private final Path cacheRoot;
    private WallRepository repo;
    private PluginConfig config;

    private MineSkinClient client;

    /** Per wall name (lowercased): currently-running generation. */
    private final Map<String, RunState> runs = new ConcurrentHashMap<>();

    public SkinFactory(Plugin plugin, PluginConfig config, Path cacheRoot) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.cacheRoot = cacheRoot;
        this.config = config;

        rebuildClient();
    }

    /** Re-init the MineSkin client with a new config. */
    public synchronized void reconfigure(PluginConfig newConfig) {
        this.config = newConfig;
        rebuildClient();
    }

    public void attachRepository(WallRepository repo) {
        this.repo = repo;
    }

    private void rebuildClient() {
        try {
            ClientBuilder builder = MineSkinClient.builder()
                    .userAgent("Mosaikin/" + plugin.getPluginMeta().getVersion()
                            + " (Paper plugin by example-author)")
                    .requestHandler(JsoupRequestHandler::new)
                    .generateQueueOptions(GenerateQueueOptions.createAuto());

            String key = config.apiKey();
            if (key != null && !key.isBlank()) {
                builder.apiKey(key);
            }

            this.client = builder.build();

            if (config.debugEnabled()) {
                // The shared static logger gets one ConsoleHandler, however often the client is
                // rebuilt with debug on.
                MineSkinClientImpl.LOGGER.setLevel(Level.ALL);
                if (Arrays.stream(MineSkinClientImpl.LOGGER.getHandlers()).noneMatch(ConsoleHandler.class::isInstance)) {
                    var h = new ConsoleHandler();
                    h.setLevel(Level.ALL);
                    MineSkinClientImpl.LOGGER.addHandler(h);
                }
            }
        } catch (Throwable t) {
            // Don't take down the whole plugin if MineSkin init fails — log loudly and keep going.
            // Downstream operations will fail-fast via isReady() / client-null checks.
            logger.log(Level.SEVERE, "Failed to initialize MineSkin client — generation will not work", t);
            // A null client makes generate() fail fast and resumeIncomplete() do nothing until
            // reconfigure() succeeds.
            this.client = null;
        }
    }

    /** True when the MineSkin client is initialized and ready to use. */
    public boolean isReady() {
        return client != null;
    }

    public MineSkinClient client() {
        return client;
    }

    /** Start a generation run for {@code wall}; the returned future completes when the
     *  run finishes. */
    public CompletableFuture<Void> generate(Wall wall, Path wallCacheDir, ProgressReporter progress) {
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "MineSkin client not initialized — set an API key with /mosaikin apikey <key>"));
        }

        wall.status(WallStatus.GENERATING);
        String key = wall.name().toLowerCase();
        RunState state = new RunState();
        // Keyed by lowercased name, so cancel() finds the run whatever casing the caller uses; a
        // second generate() for the same wall replaces the map entry.
        runs.put(key, state);

        List<HeadSkin> heads = new ArrayList<>(wall.headSkins());
        // ERRORED and SUBMITTED heads are retried along with PENDING ones; COMPLETED heads are
        // never re-uploaded.
        List<HeadSkin> pending = heads.stream()
                .filter(h -> h.state() == SkinState.PENDING
                        || h.state() == SkinState.SUBMITTED
                        || h.state() == SkinState.ERRORED)
                .toList();

        progress.start(wall.name(), pending.size());
        progress.phase("generating");

        // With nothing pending the chain completes at once, and the completion handler still
        // recomputes status and persists.
        CompletableFuture<Void> chain = pending.isEmpty()
                ? CompletableFuture.completedFuture(null)
                : runBatch(wall, wallCacheDir, pending, 0, progress, state);

        // Runs on every outcome, including cancel and failure; the wall always ends READY or
        // ERRORED and is persisted, so it is never left GENERATING after this run.
        return chain.whenComplete((v, ex) -> {
            // Two-arg remove only drops this run's entry, so a newer run registered under the same
            // key by a later generate() call is not evicted.
            runs.remove(key, state);
            // After cancel(), in-flight failures are expected, so only uncancelled errors are
            // logged.
            if (ex != null && !state.cancelled.get()) {
                logger.log(Level.WARNING, "Generation for wall " + wall.name() + " hit an error", ex);
            }
            // Checks every head on the wall, not just the pending ones, so any head still ERRORED
            // from earlier leaves the wall ERRORED.
            boolean allGood = wall.headSkins().stream().allMatch(h -> h.state() == SkinState.COMPLETED);
            wall.status(allGood ? WallStatus.READY : WallStatus.ERRORED);
            persist(wall);
            progress.finish();
        });
    }

    private CompletableFuture<Void> runBatch(Wall wall, Path wallCacheDir, List<HeadSkin> pending,
                                             int offset, ProgressReporter progress, RunState state) {
        // Recursion stops on cancel or when the offset passes the end; for 150 pending heads the
        // offsets run 0, 64, 128, the last batch holding 22.
        if (state.cancelled.get() || offset >= pending.size()) {
            return CompletableFuture.completedFuture(null);
        }

        int end = Math.min(offset + BATCH_SIZE, pending.size());
        List<CompletableFuture<Void>> batch = new ArrayList<>(end - offset);
        // The cancel check inside the loop stops new submissions partway through a batch.
        for (int i = offset; i < end && !state.cancelled.get(); i++) {
            CompletableFuture<Void> f = generateOne(wall, wallCacheDir, pending.get(i), progress, state);
            // Futures are recorded so cancel() can cancel them; the list only grows during a run
            // and is dropped with the RunState.
            state.futures.add(f);
            batch.add(f);
        }

        if (batch.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        // The next batch starts only after every future in this one settles; generateOne's
        // exceptionally() turns failures into null, so one bad head does not stop later batches.
        return CompletableFuture.allOf(batch.toArray(new CompletableFuture[0]))
                .thenCompose(v -> runBatch(wall, wallCacheDir, pending, end, progress, state));
    }

    private CompletableFuture<Void> generateOne(Wall wall, Path wallCacheDir, HeadSkin head,
                                                ProgressReporter progress, RunState state) {
        if (state.cancelled.get()) return CompletableFuture.completedFuture(null);

        Path pngPath = resolvePng(wallCacheDir, head);
        // A missing PNG marks only this head ERRORED and yields a completed future, so the batch
        // carries on.
        if (pngPath == null || !Files.exists(pngPath)) {
            logger.warning("Skipping head " + head.id() + " — PNG missing at " + pngPath);
            head.state(SkinState.ERRORED);
            persist(wall);
            return CompletableFuture.completedFuture(null);
        }

        // Build the upload request from the cached PNG file.
        File pngFile = pngPath.toFile();
        GenerateRequest request = GenerateRequest.upload(pngFile)
                .name("mosaikin")
                .visibility(Visibility.PRIVATE);

        // Chain: submit → record job → wait for completion → load skin info → apply.
        // Any failure flows through onFailure; cancellation is checked between stages
        // so we don't keep applying after a cancel.
        return client.queue().submit(request)
                .thenCompose(qr -> {
                    // A cancel arriving after the upload is queued turns into a
                    // CancellationException, which exceptionally() then swallows without marking
                    // the head ERRORED.
                    if (state.cancelled.get()) {
                        return CompletableFuture.failedFuture(new CancellationException("cancelled"));
                    }
                    return onSubmitted(wall, head, qr);
                })
                .thenAccept(skin -> {
                    if (state.cancelled.get()) return;
                    applySkin(wall, head, skin, progress);
                })
                .exceptionally(ex -> {
                    // Cancelled heads keep their current state, SUBMITTED or PENDING, so a later
                    // run or resumeIncomplete retries them.
                    if (!isCancellation(ex) && !state.cancelled.get()) {
                        onFailure(wall, head, ex);
                    }
                    return null;
                });
    }

    /** True if the cause chain includes CancellationException — cancel() produces these
     *  for in-flight futures, and we don't want to record them as job failures. */
    private static boolean isCancellation(Throwable ex) {
        // Walks the whole cause chain because CompletableFuture stages wrap failures, typically in
        // CompletionException.
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof CancellationException) return true;
        }
        return false;
    }

    /** Cancel an in-progress generation for {@code wall}. Returns true if a
     *  run was actually cancelled. */
    public boolean cancel(Wall wall) {
        // Removing the entry first means a second cancel() returns false, and generate's own
        // remove then finds nothing to drop.
        RunState state = runs.remove(wall.name().toLowerCase());
        if (state == null) return false;
        state.cancelled.set(true);
        // Iterating a synchronizedList needs an explicit lock on the list; runBatch may still be
        // adding to it concurrently.
        synchronized (state.futures) {
            // Cancelling these dependent futures does not stop the upload or job already sent; it
            // only keeps later stages from applying results.
            for (CompletableFuture<Void> f : state.futures) f.cancel(true);
        }
        logger.info("Cancelled in-flight generation for wall " + wall.name());
        return true;
    }

    private CompletableFuture<SkinInfo> onSubmitted(Wall wall, HeadSkin head, QueueResponse qr) {
        // A failure while recording the job id is only logged; waiting on the job still goes
        // ahead.
        try {
            head.jobId(qr.getJob().id());
            head.state(SkinState.SUBMITTED);
            persist(wall);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to record job id for head " + head.id(), t);
        }
        // Wait for the job to finish, then load the resulting skin info.
        return qr.getJob().waitForCompletion(client).thenCompose(ref -> ref.getOrLoadSkin(client));
    }

    private void applySkin(Wall wall, HeadSkin head, SkinInfo skin, ProgressReporter progress) {
        try {
            String value = skin.texture().data().value();
            String signature = skin.texture().data().signature();
            String uuid = skin.uuid();
            head.texture(value, signature, uuid);
            head.state(SkinState.COMPLETED);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed to extract texture data for head " + head.id(), t);
            head.state(SkinState.ERRORED);
        }
        persist(wall);
        // Ticks for both success and extraction failure, but not for onFailure or cancelled heads.
        progress.tickComplete();
    }

    /** Handle a generation failure: log it and mark the head as errored. */
    private void onFailure(Wall wall, HeadSkin head, Throwable ex) {
        // Failures from composed stages arrive wrapped in a CompletionException.
        Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
        if (cause instanceof MineSkinRequestException mre) {
            logger.log(Level.WARNING, "MineSkin rejected head " + head.id() + ": " + mre.getMessage());
        } else {
            logger.log(Level.WARNING, "Head " + head.id() + " generation failed", ex);
        }
        head.state(SkinState.ERRORED);
        persist(wall);
    }

    /** Finds walls in {@code status=generating} and restarts their generation. SUBMITTED
     *  heads are reset to PENDING so that {@link #generate} re-submits them. */
    public void resumeIncomplete(WallRepository repo) {
        attachRepository(repo);
        // The repository is attached even without a client, so later persist() calls work once the
        // client is reconfigured.
        if (client == null) return;
        for (Wall w : repo.all()) {
            if (w.status() != WallStatus.GENERATING) continue;
            // Reset SUBMITTED heads to PENDING and drop their job ids.
            for (HeadSkin h : w.headSkins()) {
                // A stored job id from a previous process is discarded, and the head is
                // re-uploaded rather than the old job being resumed.
                if (h.state() == SkinState.SUBMITTED) {
                    h.jobId(null);
                    h.state(SkinState.PENDING);
                }
            }
            Path dir = cacheRoot.resolve(w.name());
            generate(w, dir, ProgressReporter.noop());
        }
    }

    /** Called on plugin disable. Currently a no-op. */
    public void shutdown() {
    }

    // ---------- helpers ----------

    private Path resolvePng(Path wallCacheDir, HeadSkin head) {
        if (head.pngFile() == null) return null;
        return wallCacheDir.resolve(head.pngFile());
    }

    private void persist(Wall wall) {
        // Before attachRepository() is called, state changes stay in memory only.
        if (repo == null) return;
        try {
            repo.saveAsync(wall);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Failed incremental persist for wall " + wall.name(), t);
        }
    }

    private static final class RunState {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final List<CompletableFuture<Void>> futures = Collections.synchronizedList(new ArrayList<>());
    }
}
