/*
 * Wraps one user's preferences to read a lock-after date and the locked flag, and to set that
 * flag. shouldLockAccountAfterDate is true only when a lock date is stored and the current time is
 * past it. lockUser writes the flag into the same preferences object.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.service.LockUserAccountServiceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

public class FormattedLockingAfterDateUserPolicy {

    private Date lockDate;
    private User user;

    private UserPreferences properties;

    public FormattedLockingAfterDateUserPolicy(ConfluenceUser user, UserAccessor userAccessor) {
        this.user = user;
        // The preferences are fetched once; every read and lockUser go through this object.
        this.properties = userAccessor.getUserPreferences(user);
    }

    public String getLockDateString() {
        Date currentLockDate = getLockDate();
        return currentLockDate != null
                ? new SimpleDateFormat("yyyy/MM/dd HH:mm").format(currentLockDate)
                : "";
    }

    public Date getLockDate() {
        // The date is cached on its first successful read, so later changes to the stored value
        // are not seen by this instance. A missing value returns null each time and is not cached.
        Optional<Long> maybeLockAfterEpochMillis = properties.getLong(LockUserAccountServiceImpl.USER_LOCK_AFTER_DATE_KEY);

        if (maybeLockAfterEpochMillis.isEmpty()) {
            return null;
        }

        if (lockDate == null) {
            lockDate = new Date(maybeLockAfterEpochMillis.get());
        }

        return lockDate;
    }

    public Date getCurrentDate() {
        return new Date();
    }

    public String getUsername() {
        return user.getName();
    }

    public boolean isAccountLocked() {
        // A missing flag counts as unlocked.
        return properties.getBoolean(UserPasswordPolicy.USER_ACCOUNT_LOCKED)
                .orElse(false);
    }

    public String getFullUsername() {
        return user.getFullName();
    }

    public boolean shouldLockAccountAfterDate() {
        // The existence check comes first, so Date.after, which throws on a null argument, is
        // reached only when a date is stored.
        return isLockDateExists() && isCurrentDateAfterLockDate();
    }

    private boolean isLockDateExists() {
        return getLockDate() != null;
    }

    public boolean isCurrentDateAfterLockDate() {
        // Strictly after: a current time equal to the lock date gives false.
        return getCurrentDate().after(getLockDate());
    }

    public void lockUser() {
        properties.setBoolean(UserPasswordPolicy.USER_ACCOUNT_LOCKED, true);
    }
}
