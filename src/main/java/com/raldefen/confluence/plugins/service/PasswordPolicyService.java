/*
 * Declares the password-policy operations that other services rely on: expiration checks and
 * password age, validation of a candidate password against the configured rules, password history,
 * and recording that a user's password changed. createLazyUserPasswordPolicy returns the per-user
 * policy object that the expiration notifier wraps for its mail templates.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.rules.PolicyRule;

import edu.vt.middleware.password.PasswordValidator;

import java.util.List;
import java.util.Map;

import org.joda.time.Hours;

public interface PasswordPolicyService {

    boolean hasUserPasswordExpired(ConfluenceUser user);

    void resetPasswordAge();

    List<String> validatePassword(String password);

    List<String> validatePassword(String password, String username);

    /**
     * This overload takes the configuration to validate against from the caller instead of using a
     * stored one.
     */
    List<String> validatePassword(PluginConfiguration passPolicyConfiguration,
                                  String password,
                                  String username);

    PasswordValidator getPasswordValidator();

    List<PolicyRule> getPasswordRulesHelp(PluginConfiguration passPolicyConfiguration, String username);

    Map<String, Boolean> validatePasswordWithRules(String password, String username);

    void savePasswordToHistory(String username, String password);

    void userPasswordChanged(ConfluenceUser user, String password);
    void userPasswordChanged(String username, String password);

    /**
     * The age is returned as joda-time Hours.
     */
    Hours getUserPasswordAgeInHours(ConfluenceUser user);

    UserPasswordPolicy createLazyUserPasswordPolicy(ConfluenceUser user,
                                                    PluginConfiguration passPolicyconfiguration);

    void saveDistinctPasswordToHistory(String username, String password);

}
