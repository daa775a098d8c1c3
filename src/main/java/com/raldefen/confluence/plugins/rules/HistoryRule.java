/*
 * Adapts one user's stored password history, with the user fixed at construction, into a
 * vt-password Rule that fails when the candidate was used before.
 */
package com.raldefen.confluence.plugins.rules;

import com.raldefen.confluence.plugins.ao.UserPasswordHistoryDAO;

import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;

public class HistoryRule implements Rule {
	private final UserPasswordHistoryDAO userPasswordHistoryDAO;
	private final String username;

	public HistoryRule(UserPasswordHistoryDAO userPasswordHistoryDAO, String username) {
		this.userPasswordHistoryDAO = userPasswordHistoryDAO;
		this.username = username;
	}

	@Override
	public RuleResult validate(PasswordData passwordData) {
		// With no DAO the history lookup is skipped and every password passes; otherwise a match
		// in history makes the result invalid.
		boolean isValid = userPasswordHistoryDAO != null ? !userPasswordHistoryDAO.passwordInHistory(username,
				passwordData.getPassword().getText()) : true;
		return new RuleResult(isValid);
	}

}
