/*
 * Declares running the expiry notifier and checking, from configuration, a user's preferences and
 * a given time, whether a notification is due.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.user.UserPreferences;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;

import org.joda.time.DateTime;

public interface PasswordExpirationNotifierService {

	public void executeNotifier();

	public PasswordExpirationNotifierChecker.NotifierData checkNeedRunNotifier(
			PluginConfiguration configuration, UserPreferences userPreferences,
			DateTime nowDateTime);

}
