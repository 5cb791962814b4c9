/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.options;

/** How many jobs the client keeps running at once. */
public record GenerateQueueOptions(int concurrency) {
    /** As many as the machine has processors, at most four. */
    public static GenerateQueueOptions createAuto() {
        return new GenerateQueueOptions(Math.clamp(Runtime.getRuntime().availableProcessors(), 1, 4));
    }
}
