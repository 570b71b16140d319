package org.cyberix.admin.job;

/**
 * Static helper for clearing per-instance stop-request markers managed by BaseJobBean.
 */
public final class JobStopRequests {

    private JobStopRequests() {
    }

    /**
     * Reset a stale STOP request for one job instance by marking it as not requested. No-op when the id is null.
     *
     * @param jobInstanceId JobInstance id
     */
    public static void clearStaleStopRequest(Long jobInstanceId) {
        if (jobInstanceId != null) {
            // Writes FALSE instead of removing the key, so any earlier TRUE for this id is
            // overwritten.
            BaseJobBean.requestToStopJobs.put(jobInstanceId, Boolean.FALSE);
        }
    }
}
