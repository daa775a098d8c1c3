// Stand-in for Confluence: the scheduler's request to run a job.
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
