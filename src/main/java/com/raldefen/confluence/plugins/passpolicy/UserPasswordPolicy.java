/*
 * Answers questions about one user's password and lock state. Each getter reads the user's
 * preferences, the settings object or a service at the moment it is called, so nothing is cached
 * and a later change to the preferences shows in the next call. isPasswordExpired combines the
 * settings, the global expiry check, the internal-directory check and the stored change date.
 * getHoursAfterPasswordExpirationDate measures from that same change date.
 */
package com.raldefen.confluence.plugins.passpolicy;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserPreferences;
import com.raldefen.confluence.plugins.service.PasswordExpirationService;
import com.raldefen.confluence.plugins.service.UserDirectoryService;
import com.raldefen.confluence.plugins.utils.UserPreferencesUtils;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.Hours;

/** One user's password state, read lazily from the user's preferences and the settings. */
@RequiredArgsConstructor
public class UserPasswordPolicy {

    /**
     * Preference keys. The three dates are read through UserPreferencesUtils.getDate and the two
     * flags as booleans, where a missing entry means false.
     */
    public static final String LAST_PASSWORD_CHANGED_DATE = "last_password_changed_date_property";
    public static final String LAST_EXPIRATION_NOTIFICATION_SEND_DATE = "last_password_expiration_notification_send_date";
    public static final String LAST_EXPIRED_NOTIFICATION_SEND_DATE = "last_password_expired_notification_send_date";
    public static final String USER_ACCOUNT_LOCKED = "com.raldefen.jira.plugins.passpolicy:user_account_locked";
    public static final String USER_ACCOUNT_UNLOCKED_MANUALLY = "com.raldefen.jira.plugins.passpolicy:user_account_unlocked_manually";
    public static final String DATE_OF_LOCKING_USER_ACCOUNT = "com.raldefen.jira.plugins.passpolicy:date_of_user_locking_user_account";

    @Getter
    private final ConfluenceUser user;
    @Getter
    private final UserPreferences userPreferences;
    private final PluginConfiguration configuration;
    private final PasswordExpirationService passwordExpirationService;
    private final UserDirectoryService userDirectoryService;
    private final PermissionManager permissionManager;

    public boolean isUserInternal() {
        return userDirectoryService.isUserInInternalDirectory(user);
    }

    public DateTime getLastPasswordChangeDateTime() {
        return toDateTime(UserPreferencesUtils.getDate(LAST_PASSWORD_CHANGED_DATE, userPreferences));
    }

    public Date getLastPasswordExpirationNotificationSendDate() {
        return UserPreferencesUtils.getDate(LAST_EXPIRATION_NOTIFICATION_SEND_DATE, userPreferences);
    }

    public Date getLastPasswordExpiredNotificationSendDate() {
        return UserPreferencesUtils.getDate(LAST_EXPIRED_NOTIFICATION_SEND_DATE, userPreferences);
    }

    public boolean isUserAccountLocked() {
        return userPreferences.getBoolean(USER_ACCOUNT_LOCKED).orElse(false);
    }

    public boolean getIsUserAccountUnlockedManually() {
        return userPreferences.getBoolean(USER_ACCOUNT_UNLOCKED_MANUALLY).orElse(false);
    }

    public DateTime getDateTimeOfLockingUserAccount() {
        return toDateTime(UserPreferencesUtils.getDate(DATE_OF_LOCKING_USER_ACCOUNT, userPreferences));
    }

    public boolean isExpiringPasswordPolicyEnabled() {
        return passwordExpirationService.isExpirationPolicyEnabled(user);
    }

    public boolean getIsSysAdmin() {
        return permissionManager.isSystemAdministrator(user);
    }

    /**
     * The policy is on with a maximum age, expiry applies to the user, the user is in the internal directory and the
     * password is older than the maximum age; no change date counts as expired.
     */
    public boolean isPasswordExpired() {
        // Any of these turns expiry off for the user, whatever the stored date; a maximum age of 0
        // or less means no expiry.
        if (!configuration.getEnabled() || configuration.getMaximumPasswordAge() <= 0
                || !passwordExpirationService.isExpirationPolicyGloballyEnabled(user) || !isUserInternal()) {
            return false;
        }
        DateTime lastChange = getLastPasswordChangeDateTime();
        // Compared in whole hours with a strict greater-than. With a maximum age of 30 the limit
        // is 720 hours, so a change 31 days ago (744 hours) is expired, one 10 days ago (240
        // hours) is not, and exactly 720 hours is not yet expired.
        return lastChange == null
                || Hours.hoursBetween(lastChange, new DateTime()).getHours() > configuration.getMaximumPasswordAge() * 24;
    }

    /** Hours since the password expired (negative before), null without a change date. */
    public Integer getHoursAfterPasswordExpirationDate() {
        DateTime lastChange = getLastPasswordChangeDateTime();
        if (lastChange == null) {
            return null;
        }
        // The expiry moment is the change date plus the maximum age in days, and
        // Hours.hoursBetween counts whole hours. With age 30, a change 28 days ago gives -48 and a
        // change 31 days ago gives 24. The policy switch is not consulted here.
        return Hours.hoursBetween(lastChange.plusDays(configuration.getMaximumPasswordAge()), new DateTime()).getHours();
    }

    private static DateTime toDateTime(Date date) {
        return date != null ? new DateTime(date) : null;
    }
}
