/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.response;

import org.inventivetalent.mosaikin.lib.mineskin.data.JobInfo;

public record QueueResponse(JobInfo job) {
    public JobInfo getJob() { return job; }
}
