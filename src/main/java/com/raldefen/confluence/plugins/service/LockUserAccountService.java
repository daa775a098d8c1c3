package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.action.FormattedLockingAfterDateUserPolicy;

import java.util.Date;
import java.util.List;

/**
 * Locks and unlocks user accounts by expired password, by a set date and by failed login attempts.
 */
public interface LockUserAccountService {
	public void lockUsersWithExpiredPasswords();

	/**
	 * Returns true only when the account was actually locked by this call.
	 */
	public boolean lockUserAccount(String remoteUser);

	public boolean unlockUserAccount(String remoteUser);

	public void updateUserAccountLockAfterDatePolicy(ConfluenceUser user, Date dateLock);

	public void updateUserAccountLockAfterDatePolicy(String username, String date);

	public void removeUserAccountLockAfterDatePolicy(ConfluenceUser user);

	public void removeUserAccountLockAfterDatePolicy(String username);

	public boolean isAnyUserAccountLockAfterDatePolicyExists();

	public boolean isUserExists(String username);

	public boolean isDateValid(String date);

	/**
	 * Returns the reason the date lock cannot be set, or an empty string when it can.
	 */
	public String canSetLockAfterDatePolicy(String username);

	public List<FormattedLockingAfterDateUserPolicy> getAllLockAfterDatePolicies();

	public boolean isUserLocked(ConfluenceUser user);

	/**
	 * Locks the account after date if required
	 * 
	 * @param user
	 *            - user for which the account is to be locked
	 */
	public boolean processLockAfterDate(ConfluenceUser user);

	/**
	 * Checks if user account can be locked after date.
	 * Pre-conditions are account locking is enabled and user is not system administrator
	 * @return true the account can be locked after date, otherwise there is no need to process user
	 */
	public boolean canLockAccountAfterDate(User user);

	/**
	 * Locks account if required
	 */
	public void processLockAfterFiledLoginAttempts(ConfluenceUser user);

	/**
	 * Checks whether failed login attempts may lock this user at all.
	 */
	public boolean canLockAccountAfterFiledLoginAttempts(User user);

}
