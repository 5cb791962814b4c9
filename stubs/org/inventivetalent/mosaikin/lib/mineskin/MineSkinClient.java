/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin;

import java.util.concurrent.CompletableFuture;

import org.inventivetalent.mosaikin.lib.mineskin.request.GenerateRequest;
import org.inventivetalent.mosaikin.lib.mineskin.response.QueueResponse;

public interface MineSkinClient {

    static ClientBuilder builder() { return new ClientBuilder(); }

    /** The generate queue. */
    Queue queue();

    interface Queue {
        /** Uploads the skin; the response names the job that signs it. */
        CompletableFuture<QueueResponse> submit(GenerateRequest request);
    }
}
