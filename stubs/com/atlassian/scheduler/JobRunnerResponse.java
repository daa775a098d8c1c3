// Stand-in for Confluence: the outcome of a scheduled job run.
package com.atlassian.scheduler;

public class JobRunnerResponse {
    private final boolean success;
    private final String message;

    private JobRunnerResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Lacks the library's failed and aborted outcomes.
     */
    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
