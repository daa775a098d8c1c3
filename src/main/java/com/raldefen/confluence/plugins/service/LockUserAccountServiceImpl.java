/*
 * Manages account locking for the password policy plugin, keeping lock state in per-user
 * Confluence preferences. Locks come from a sweep over users whose passwords expired too long ago,
 * from a stored per-user lock date, from too many failed logins, and from a system administrator
 * acting by hand. System administrators are excluded on each of these paths, and the sweep and
 * failed-login paths also require the internal directory. A manual unlock sets a flag that keeps
 * the sweep from locking that user again until a manual lock clears it.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.action.FormattedLockingAfterDateUserPolicy;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.utils.UserPreferencesUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LockUserAccountServiceImpl implements LockUserAccountService {

	private final PluginConfigurationService pluginConfigurationService;

	private final PasswordPolicyService passwordPolicyService;

	private final PermissionManager permissionManager;

	private final UserDirectoryService userDirectoryService;

	private final UserManager userManager;

	private final UserAccessor userAccessor;

	private final LoginManager loginManager;

	/**
	 * Preference key holding a user's lock date as epoch milliseconds; its presence alone marks
	 * the user as having a lock-after-date policy.
	 */
	public final static String USER_LOCK_AFTER_DATE_KEY = "intenso-password-policy-user-lock-after-date";

	public LockUserAccountServiceImpl(final PluginConfigurationService pluginConfigurationService,
			final PasswordPolicyService passwordPolicyService, PermissionManager permissionManager,
			UserDirectoryService userDirectoryService, UserManager userManager, UserAccessor userAccessor,
			LoginManager loginManager) {
		this.pluginConfigurationService = pluginConfigurationService;
		this.passwordPolicyService = passwordPolicyService;
		this.permissionManager = permissionManager;
		this.userDirectoryService = userDirectoryService;
		this.userManager = userManager;
		this.userAccessor = userAccessor;
		this.loginManager = loginManager;
	}

	@Override
	public void lockUsersWithExpiredPasswords() {
		PluginConfiguration configuration = pluginConfigurationService.getConfiguration();
		// The sweep runs only with a valid license and enabled plugin, both locking switches on,
		// and a maximum password age above zero; otherwise it does nothing.
		if (pluginConfigurationService.isLicenseValidAndPluginEnabled()
				&& configuration.getUserAccountLockingEnabled()
				&& configuration.getUserAccountLockingAfterPasswordExpirationEnabled()
				&& configuration.getMaximumPasswordAge() > 0) {

			doLockUsersWithExpiredPasswords(configuration);
		}
	}

	private void doLockUsersWithExpiredPasswords(PluginConfiguration configuration) {
		// Days are turned into hours to compare with the policy's hour count, so 2 days gives 48.
		Integer hoursAfterPasswordExpirationToLockUserAccount = configuration
				.getDaysAfterPasswordExpirationToLockUserAccount() * 24;

		Collection<String> allUsers = userAccessor.getUserNamesWithConfluenceAccess();

		for (String userName : allUsers) {
			ConfluenceUser user = userAccessor.getUserByName(userName);
			// System administrators and users outside the internal directory are skipped.
			if (isFromInternalDirectory(user) && !permissionManager.isSystemAdministrator(user)) {
				lockUser(configuration, hoursAfterPasswordExpirationToLockUserAccount, user);
			}
		}
	}

	private void lockUser(PluginConfiguration configuration, Integer hoursAfterPasswordExpirationToLockUserAccount,
			ConfluenceUser user) {
		UserPasswordPolicy userPasswordPolicy = passwordPolicyService.createLazyUserPasswordPolicy(user, configuration);
		if (userPasswordPolicy.isPasswordExpired()) {

			Integer hoursAfterPasswordExpirationDate = userPasswordPolicy.getHoursAfterPasswordExpirationDate();
			// The comparison is strict: with a 48-hour threshold a user 48 hours past expiry stays
			// unlocked and one at 49 is locked. A manually unlocked user, or one with no hour
			// count, is left alone.
			if (!userPasswordPolicy.getIsUserAccountUnlockedManually() && hoursAfterPasswordExpirationDate != null
					&& hoursAfterPasswordExpirationDate > hoursAfterPasswordExpirationToLockUserAccount) {
				// Sets the locked flag and stamps the locking time; nothing checks for an existing
				// lock, so a user who still matches gets a new date on every sweep.
				userPasswordPolicy.getUserPreferences()
						.setBoolean(UserPasswordPolicy.USER_ACCOUNT_LOCKED, true);

				UserPreferencesUtils.setDate(UserPasswordPolicy.DATE_OF_LOCKING_USER_ACCOUNT,
						userPasswordPolicy.getUserPreferences(), new Date());
			}
		}
	}

	@Override
	public boolean lockUserAccount(String remoteUser) {

		return changeUserLockProperty(remoteUser, LockValue.LOCK);
	}

	@Override
	public boolean unlockUserAccount(String remoteUser) {

		return changeUserLockProperty(remoteUser, LockValue.UNLOCK);
	}

	/**
	 * Both caller and target are resolved by name; only a logged-in system administrator can
	 * change the flag, and only on an existing non-administrator. The result is true only when a
	 * lock was applied, so a successful unlock returns false, as does any refused request.
	 */
	private boolean changeUserLockProperty(String remoteUser, LockValue lockValue) {
		UserProfile remote = userManager.getRemoteUser();
		if (remote == null) {
			// not logged in user, protection needed
			return false;
		}
		boolean lockingInProgress = false;
		User loggedInUser = userAccessor.getUserByName(remote.getUsername());

		boolean isSystemAdmin = isUserSystemAdmin(loggedInUser);

		if (isSystemAdmin) {
			ConfluenceUser user = userAccessor.getUserByName(remoteUser);
			if (user != null && !isUserSystemAdmin(user)) {
				UserPreferences preferences = userAccessor.getUserPreferences(user);
				if (lockValue.equals(LockValue.LOCK)) {
					lockingInProgress = true;

					UserPreferencesUtils.setDate(UserPasswordPolicy.DATE_OF_LOCKING_USER_ACCOUNT,
							preferences, new Date());
					// Locking clears the manual-unlock mark so the expiry sweep may lock this user
					// later; unlocking sets it, and the sweep checks it before locking.
					preferences.setBoolean(UserPasswordPolicy.USER_ACCOUNT_UNLOCKED_MANUALLY, false);
				} else {
					preferences.remove(UserPasswordPolicy.DATE_OF_LOCKING_USER_ACCOUNT);
					preferences.setBoolean(UserPasswordPolicy.USER_ACCOUNT_UNLOCKED_MANUALLY, true);
				}
				// Written after both branches, so the stored flag always equals lockingInProgress.
				preferences.setBoolean(UserPasswordPolicy.USER_ACCOUNT_LOCKED, lockingInProgress);
			}
		}
		return lockingInProgress;
	}

	private boolean isUserSystemAdmin(User user) {
		// The argument must be a ConfluenceUser, since the key comes from that type; any other
		// User implementation fails the cast.
		return userManager.isSystemAdmin(((ConfluenceUser) user).getKey());
	}

	enum LockValue {
		LOCK, UNLOCK
	}

	
	@Override
	public void updateUserAccountLockAfterDatePolicy(ConfluenceUser user, Date date) {
		// Requests for system administrators are ignored with no signal to the caller.
		if(!isUserSystemAdmin(user)){
			UserPreferences preferences = userAccessor.getUserPreferences(user);
			preferences.setLong(USER_LOCK_AFTER_DATE_KEY, date.getTime());
		}
	}

	@Override
	public void removeUserAccountLockAfterDatePolicy(ConfluenceUser user) {
		UserPreferences preferences = userAccessor.getUserPreferences(user);
		preferences.remove(USER_LOCK_AFTER_DATE_KEY);
	}

	@Override
	public boolean isAnyUserAccountLockAfterDatePolicyExists() {
		Collection<String> allUsers = userAccessor.getUserNamesWithConfluenceAccess();
		for(String username : allUsers){
			ConfluenceUser user = userAccessor.getUserByName(username);
			UserPreferences preferences = userAccessor.getUserPreferences(user);
			if(preferences.getLong(USER_LOCK_AFTER_DATE_KEY).isPresent()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Unknown user names are ignored. The Date(String) parser throws IllegalArgumentException on
	 * text it can't parse; isDateValid runs the same parse and can be used first.
	 */
	public void updateUserAccountLockAfterDatePolicy(String username, String date) {
		if(!isUserExists(username)){
			return;
		}
		
		ConfluenceUser user = userAccessor.getUserByName(username);
		Date dateLock = new Date(date);
		
		updateUserAccountLockAfterDatePolicy(user, dateLock);
	}

	@Override
	public void removeUserAccountLockAfterDatePolicy(String username) {
		ConfluenceUser user = userAccessor.getUserByName(username);
		UserPreferences preferences = userAccessor.getUserPreferences(user);
		preferences.remove(USER_LOCK_AFTER_DATE_KEY);
	}

	@Override
	public boolean isUserExists(String username) {
		return userAccessor.exists(username);
	}
	
	@Override
	public boolean canLockAccountAfterDate(User user) {
		return !isUserSystemAdmin(user) && isLockingEnabled();
	}

	private boolean isLockingEnabled() {
		return pluginConfigurationService.isUserAccountLockingEnabled();
	}

	/**
	 * Returns an empty string when the caller may set the policy for this user, otherwise a
	 * message with the reason; the caller's own admin right is checked before the target is looked
	 * up.
	 */
	public String canSetLockAfterDatePolicy(String username) {
		if (!userManager.isSystemAdmin(userManager.getRemoteUserKey())) {
			return "Only a system administrator can lock accounts after a date.";
		}
		if (isUserExists(username)) {
			ConfluenceUser user = userAccessor.getUserByName(username);
			if (isUserSystemAdmin(user)) {
				return "You can't lock confluence admin.";
			}
			return "";
		}
		return "User " + username + " doesn't exits.";
	}

	public boolean isDateValid(String date) {
		try {
			new Date(date);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
	/**
	 * A stored locked flag counts only while locking is enabled and the user is lockable, so
	 * turning locking off makes everyone read as unlocked without touching preferences; a missing
	 * flag reads as false.
	 */
	public boolean isUserLocked(ConfluenceUser user) {
		if (user == null) {
			return false;
		}
		if (pluginConfigurationService.isUserAccountLockingEnabled() && canBeLocked(user)) {
			UserPreferences userPreferences = userAccessor.getUserPreferences(user);
			return userPreferences.getBoolean(UserPasswordPolicy.USER_ACCOUNT_LOCKED).orElse(false);
		}
		return false;
	}

	@Override
	public List<FormattedLockingAfterDateUserPolicy> getAllLockAfterDatePolicies() {
		List<FormattedLockingAfterDateUserPolicy> result = new ArrayList<>();
		Collection<String> allUsers = userAccessor.getUserNamesWithConfluenceAccess();
		for(String username : allUsers){
			ConfluenceUser user = userAccessor.getUserByName(username);
			UserPreferences preferences = userAccessor.getUserPreferences(user);
			if(preferences.getLong(USER_LOCK_AFTER_DATE_KEY).isPresent()){
				result.add(new FormattedLockingAfterDateUserPolicy(user, userAccessor));
			}
		}
		return result;
	}

	/**
	 * True only when the user passed the admin and enabled checks and the policy reports its lock
	 * date reached; the policy object applies the lock.
	 */
	public boolean processLockAfterDate(ConfluenceUser user) {
		if(canLockAccountAfterDate(user)){
			FormattedLockingAfterDateUserPolicy policy = new FormattedLockingAfterDateUserPolicy(user, userAccessor);
			if(policy.shouldLockAccountAfterDate()){
				policy.lockUser();
				return true;
			}
		}
		return false;
	}

	/**
	 * Reuses the policy object from the date path to apply the lock once the locking rules and
	 * failed-login count allow it.
	 */
	public void processLockAfterFiledLoginAttempts(ConfluenceUser user) {
		if (canLockAccountAfterFiledLoginAttempts(user)
				&& failedLoginCountExceedsMaximum(user)) {
			FormattedLockingAfterDateUserPolicy policy = new FormattedLockingAfterDateUserPolicy(user, userAccessor);
			policy.lockUser();
		}
	}

	@Override
	public boolean canLockAccountAfterFiledLoginAttempts(User user) {
		return canBeLocked(user) && isLockingEnabled() && isLockingAfterFiledLoginAttemptsEnabled();
	}



	private boolean canBeLocked(User user) {
		return !isUserSystemAdmin(user) && isFromInternalDirectory(user);
	}

	private boolean isFromInternalDirectory(User user) {
		return userDirectoryService.isUserInInternalDirectory(user);
	}

	private boolean isLockingAfterFiledLoginAttemptsEnabled() {
		return pluginConfigurationService.getConfiguration().getUserAccountLockingAfterFailedLoginsEnabled();
	}

	private Integer getCurrentFailedLoginCount(User user) {
		LoginInfo loginInfo = loginManager.getLoginInfo(user);
		return loginInfo.getCurrentFailedLoginCount();
	}

	/**
	 * Locks at the limit: with a maximum of 3, the third failed attempt qualifies. A missing
	 * maximum or count means no lock.
	 */
	private boolean failedLoginCountExceedsMaximum(User user) {
		Integer maxNumOfAttempts = getMaximumFailedLoginCount();
		if (maxNumOfAttempts == null) {
			return false;
		}
		Integer currentFailedLoginCount = getCurrentFailedLoginCount(user);
		if (currentFailedLoginCount == null) {
			return false;
		}
		return maxNumOfAttempts <= currentFailedLoginCount;
	}

	private Integer getMaximumFailedLoginCount() {
		return pluginConfigurationService.getConfiguration().getNumberOfFailedAttemptsToLockUser();
	}

}
