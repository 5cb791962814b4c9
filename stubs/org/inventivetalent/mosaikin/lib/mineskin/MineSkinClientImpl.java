/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.inventivetalent.mosaikin.lib.mineskin.data.JobReference;
import org.inventivetalent.mosaikin.lib.mineskin.data.SkinInfo;
import org.inventivetalent.mosaikin.lib.mineskin.options.GenerateQueueOptions;

public final class MineSkinClientImpl implements MineSkinClient {
    public static final Logger LOGGER = Logger.getLogger("MineSkinClient");

    private final String userAgent;
    private final JsoupRequestHandler handler;
    private final ExecutorService workers;

    /**
     * The API key is ignored here; the real client sends it with its requests.
     */
    MineSkinClientImpl(String userAgent, JsoupRequestHandler handler, GenerateQueueOptions options, String apiKey) {
        this.userAgent = userAgent;
        this.handler = handler;
        // Jobs are signed by as many workers as the queue options allow at once.
        this.workers = Executors.newFixedThreadPool(options.concurrency(), r -> {
            Thread t = new Thread(r, "MineSkin worker");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public Queue queue() {
        return request -> CompletableFuture.supplyAsync(() -> {
            LOGGER.fine(() -> userAgent + " submits " + request.file());
            return handler.enqueue(request, workers);
        }, workers);
    }

    public CompletableFuture<JobReference> awaitJob(String jobId) { return handler.await(jobId); }

    public CompletableFuture<SkinInfo> loadSkin(String uuid) { return handler.load(uuid); }
}
