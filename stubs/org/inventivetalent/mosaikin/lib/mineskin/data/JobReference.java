/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.data;

import java.util.concurrent.CompletableFuture;

import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClient;
import org.inventivetalent.mosaikin.lib.mineskin.MineSkinClientImpl;

/** A finished job and the skin it made. */
public record JobReference(String jobId, String skinUuid) {
    public CompletableFuture<SkinInfo> getOrLoadSkin(MineSkinClient client) {
        return ((MineSkinClientImpl) client).loadSkin(skinUuid);
    }
}
