/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.data;

import java.util.concurrent.CompletableFuture;

import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClient;
import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClientImpl;

/** A queued job. */
public record JobInfo(String id) {
    /** Completes once the service has signed the skin. */
    public CompletableFuture<JobReference> waitForCompletion(MineSkinClient client) {
        // Works only with MineSkinClientImpl; any other client throws ClassCastException.
        return ((MineSkinClientImpl) client).awaitJob(id);
    }
}
