/*
 * Hands each scheduled run to two services in a fixed order and reports success once both return.
 * An exception from either call is not caught here.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The scheduled run (atlassian-plugin.xml's job-config): mails the expiry notices and locks accounts whose password expired long ago. */
@Component("passwordPolicyJobRunner")
@RequiredArgsConstructor
public class PasswordPolicyJobRunner implements JobRunner {

    private final PasswordExpirationNotifierService passwordExpirationNotifierService;
    private final LockUserAccountService lockUserAccountService;

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        // Notices are sent before any locking, so an exception from the notifier ends the run
        // before locking starts.
        passwordExpirationNotifierService.executeNotifier();
        lockUserAccountService.lockUsersWithExpiredPasswords();
        return JobRunnerResponse.success();
    }
}
