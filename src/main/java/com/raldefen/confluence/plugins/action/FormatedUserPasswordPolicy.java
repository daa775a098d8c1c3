/*
 * Read-only view model that pairs a user's password policy record with optional notifier data.
 * Dates are turned into "yyyy-MM-dd HH:mm:ss" strings, and "n/a" is returned when a date is
 * missing. Most getters pass straight to the policy record. The age and expiration getters return
 * fallbacks when the notifier data is null.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.user.ConfluenceUser;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.service.PasswordExpirationNotifierChecker;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.joda.time.DateTime;

public class FormatedUserPasswordPolicy {

    private ConfluenceUser user;
    private PasswordExpirationNotifierChecker.NotifierData notifierData;

    private final UserPasswordPolicy userPasswordPolicy;

    private final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private final String NOT_AVAILABLE = "n/a";
    private final String INTERNAL = "Internal";
    private final String EXTERNAL = "External";

    public FormatedUserPasswordPolicy(UserPasswordPolicy userPasswordPolicy, PasswordExpirationNotifierChecker.NotifierData notifierData) {
        // The user is taken from the policy record once, at construction.
        this.user = userPasswordPolicy.getUser();
        this.notifierData = notifierData;
        this.userPasswordPolicy = userPasswordPolicy;
    }

    public String getDirectoryType() {
        return userPasswordPolicy.isUserInternal()?INTERNAL:EXTERNAL;
    }

    public String getLastPasswordChangedDate() {
    	DateTime date = getLastPasswordChangeDateTime();
        // DateFormatUtils formats in the default time zone; a null change time renders as "n/a".
        return date != null? DateFormatUtils.format(date.toDate(), DATE_TIME_PATTERN): NOT_AVAILABLE;
    }

    public DateTime getLastPasswordChangeDateTime() {
    	return userPasswordPolicy.getLastPasswordChangeDateTime();
    }

    public String getLastPasswordExpirationNotificationSendDate() {
    	Date date = userPasswordPolicy.getLastPasswordExpirationNotificationSendDate();
        return date != null? DateFormatUtils.format(date, DATE_TIME_PATTERN): NOT_AVAILABLE;
    }

    public String getLastPasswordExpiredNotificationSendDate() {
    	Date date = userPasswordPolicy.getLastPasswordExpiredNotificationSendDate();
        return date != null? DateFormatUtils.format(date, DATE_TIME_PATTERN): NOT_AVAILABLE;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public PasswordExpirationNotifierChecker.NotifierData getNotifierData() {
        return notifierData;
    }

    public Integer getPasswordAge() {
        // Returns the hours value of the notifier's password age, or 0 when there is no notifier
        // data.
        return notifierData != null ? notifierData.getPasswordAge().getHours(): 0;
    }

    public String getExpirationDate() {
       // Returns "n/a" when either the notifier data or its expiration date is missing, the same
       // condition getIsExpirationDateSet tests.
       if (notifierData != null && notifierData.getExpirationDate() != null) {
           Date date = notifierData.getExpirationDate().toDate();
           return date != null? DateFormatUtils.format(date, DATE_TIME_PATTERN):NOT_AVAILABLE;
       }
       return NOT_AVAILABLE;
    }

    public boolean getIsExpirationDateSet() {
        return notifierData != null && notifierData.getExpirationDate() != null;
    }

    /**
     * If both flags are set, the expiration notification wins over the expired one; "none" means
     * neither flag is set.
     */
    public String getPasswordNotification() {
        if (notifierData.isNeedRunNotifier())
            return "expiration notification";
        else if (notifierData.isSendPasswordExpiredNotification())
            return "expired notification";
        return "none";
    }

    public boolean isUserAccountLocked() {
        return userPasswordPolicy.isUserAccountLocked();
    }

    public boolean getIsExpiringPasswordPolicyEnabled() { return userPasswordPolicy.isExpiringPasswordPolicyEnabled(); }

    public DateTime getDateTimeOfLockingUserAccount() {
        return userPasswordPolicy.getDateTimeOfLockingUserAccount();
    }

    public boolean getIsSysAdmin() { return userPasswordPolicy.getIsSysAdmin(); }
}
