/*
 * Runs the scheduled expiry job against users whose last password change is backdated, then reads
 * the mails written to the outbox folder. A run without a licence sends nothing and locks nobody.
 * After a valid licence is set, one run sends an expiring-soon notice, two expired notices, one of
 * them using a German subject translation, and locks the user furthest past expiry. A further run
 * sends nothing new. The second test calls the notifier check directly with a 30-day maximum age
 * and a 5-day notice window.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.raldefen.confluence.plugins.passpolicy.configuration.PasswordPolicyConfigurationService;
import com.raldefen.confluence.plugins.passpolicy.configuration.rest.ConfigJsonMessage;
import com.raldefen.confluence.plugins.service.PasswordExpirationNotifierChecker;
import com.raldefen.confluence.plugins.service.PasswordExpirationNotifierChecker.NotifierData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class PasswordExpirationJobTest extends HostTestSupport {

    /**
     * User preference key holding the locked flag; an absent key is read as false.
     */
    private static final String LOCKED = "com.raldefen.jira.plugins.passpolicy:user_account_locked";

    /**
     * Mails come back sorted by file name, so their order is stable between calls. A lambda cannot
     * throw a checked exception, so read failures are rethrown unchecked. The directory stream is
     * closed by try-with-resources.
     */
    private List<String> mails() throws Exception {
        try (var files = Files.list(outbox)) {
            return files.sorted().map(file -> {
                try {
                    return Files.readString(file);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).toList();
        }
    }

    /**
     * Anonymous licence that reports itself valid with no error and no edition; installing it lets
     * the job do its work.
     */
    private static PluginLicense validLicense() {
        return new PluginLicense() {
            public boolean isValid() { return true; }
            public Option<LicenseError> getError() { return Option.none(); }
            public String getDescription() { return "test licence"; }
            public Option<Integer> getEdition() { return Option.none(); }
        };
    }

    @Test
    void scheduledRunMailsNoticesAndLocksOnlyWithALicence() throws Exception {
        configure(c -> {
            c.setEnabled(true);
            c.setMaximumPasswordAge(30);
            c.setPasswordExpirationNotifierEnabled(true);
            c.setPasswordExpirationNotifierDuration(5);
            c.setUserAccountLockingEnabled(true);
            c.setUserAccountLockingAfterPasswordExpirationEnabled(true);
            c.setDaysAfterPasswordExpirationToLockUserAccount(1);
        });
        // Stored as the de_DE translation of the expired-notice subject. The assertions below
        // expect erik's notice to use it, while bob's keeps the English wording.
        ConfigJsonMessage germanSubject = new ConfigJsonMessage();
        germanSubject.setId("passwordExpiredNotifierEmailSubject");
        germanSubject.setKey("de_DE");
        germanSubject.setValue("Ihr Passwort ist abgelaufen");
        host.getBean(PasswordPolicyConfigurationService.class).updateConfig(germanSubject);
        // With a 30-day maximum age: alice at 27 days has 3 days left, inside the 5-day window.
        // erik at 31 days is 1 day past expiry, which the test expects not to lock. bob at 33 days
        // is 3 days past, beyond the 1 configured day, so he is locked.
        preferences("alice").setLong("last_password_changed_date_property", new DateTime().minusDays(27).getMillis());
        preferences("erik").setLong("last_password_changed_date_property", new DateTime().minusDays(31).getMillis());
        preferences("bob").setLong("last_password_changed_date_property", new DateTime().minusDays(33).getMillis());

        // No licence is installed yet, so this run must leave no mail and no lock.
        host.runJobs();
        assertEquals(List.of(), mails());
        assertFalse(preferences("bob").getBoolean(LOCKED).orElse(false));

        host.getLicenseManager().setLicense(validLicense());
        host.runJobs();
        List<String> mails = mails();
        assertEquals(3, mails.size());
        assertTrue(mails.stream().anyMatch(mail -> mail.contains("alice@example.com") && mail.contains("expires soon")
                && mail.contains(new DateTime().plusDays(3).toString("yyyy-MM-dd"))));
        assertTrue(mails.stream().anyMatch(mail -> mail.contains("erik@example.com") && mail.contains("Ihr Passwort ist abgelaufen")));
        assertTrue(mails.stream().anyMatch(mail -> mail.contains("bob@example.com") && mail.contains("has expired")));
        assertTrue(preferences("bob").getBoolean(LOCKED).orElse(false));
        assertFalse(preferences("erik").getBoolean(LOCKED).orElse(false));

        // A repeated run must not resend, so the count stays at 3.
        host.runJobs();
        assertEquals(3, mails().size());
    }

    /**
     * Fixes the current time as now, the maximum age at 30 days and the notice window at 5 days.
     * The other arguments are the last change, when the expiring notice was sent, when the expired
     * notice was sent, and whether notices are on for the user.
     */
    private static NotifierData check(DateTime changed, DateTime expiringSent, DateTime expiredSent, boolean enabledForUser) {
        return PasswordExpirationNotifierChecker.checkNeedRunNotifier(new DateTime(), changed, 30, 5, expiringSent, expiredSent, enabledForUser);
    }

    @Test
    void noticesAreDueOnceInTheWindowAndOnceAfterExpiry() {
        DateTime now = new DateTime();
        // 27 days old leaves 3 days, inside the window, with no notice sent yet, so a notice is
        // due.
        assertTrue(check(now.minusDays(27), null, null, true).isNeedRunNotifier());
        // The same age, but an expiring notice was already sent now, so nothing is due.
        assertFalse(check(now.minusDays(27), now, null, true).isNeedRunNotifier());
        // 20 days old leaves 10 days, outside the 5-day window.
        assertFalse(check(now.minusDays(20), null, null, true).isNeedRunNotifier());
        assertFalse(check(now.minusDays(27), null, null, false).isNeedRunNotifier());

        // 1 day past expiry and no expired notice sent yet, so one goes out.
        assertTrue(check(now.minusDays(31), null, null, true).isSendPasswordExpiredNotification());
        // An expired notice sent a day ago blocks a second one.
        assertFalse(check(now.minusDays(31), null, now.minusDays(1), true).isSendPasswordExpiredNotification());
        // With no change date the password counts as expired, yet no expired notice is sent.
        NotifierData noChangeDate = check(null, null, null, true);
        assertTrue(noChangeDate.isPasswordExpired() && !noChangeDate.isSendPasswordExpiredNotification());
    }
}
