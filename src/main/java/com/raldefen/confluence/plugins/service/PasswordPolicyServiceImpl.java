/*
 * Builds the password rules from a configuration and uses them three ways: as a list of failure
 * messages, as a vt-password PasswordValidator, and as a pass/fail map keyed by rule. It also
 * records password changes in user preferences and in the password history, and reports password
 * age and expiry through UserPasswordPolicy. The methods that take no configuration read it again
 * from PluginConfigurationService on each call, so a saved change applies to the next call.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.raldefen.confluence.plugins.ao.UserPasswordHistoryDAO;
import com.raldefen.confluence.plugins.passpolicy.PasswordMessageResolver;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.rules.HistoryRule;
import com.raldefen.confluence.plugins.rules.PolicyRule;
import com.raldefen.confluence.plugins.utils.UserPreferencesUtils;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.CharacterRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.UppercaseCharacterRule;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PasswordPolicyServiceImpl implements PasswordPolicyService {

    private final PluginConfigurationService pluginConfigurationService;
    private final UserPasswordHistoryDAO userPasswordHistoryDAO;
    private final PasswordMessageResolver messageResolver;
    private final UserAccessor userAccessor;
    private final PasswordExpirationService passwordExpirationService;
    private final UserDirectoryService userDirectoryService;
    private final PermissionManager permissionManager;

    @Override
    public boolean hasUserPasswordExpired(ConfluenceUser user) {
        // Builds a policy object with the current configuration and the user's preferences, and
        // returns its expiry answer.
        return createLazyUserPasswordPolicy(user, pluginConfigurationService.getConfiguration()).isPasswordExpired();
    }

    @Override
    public void resetPasswordAge() {
        // One timestamp serves every user, so all password ages restart from the same moment.
        // Users without Confluence access keep their dates.
        Date now = new Date();
        for (String username : userAccessor.getUserNamesWithConfluenceAccess()) {
            UserPreferences preferences = userAccessor.getUserPreferences(userAccessor.getUserByName(username));
            UserPreferencesUtils.setDate(UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE, preferences, now);
        }
    }

    @Override
    public List<String> validatePassword(String password) {
        // No username is given, so a history rule, if one is built, receives null.
        return validatePassword(pluginConfigurationService.getConfiguration(), password, null);
    }

    @Override
    public List<String> validatePassword(String password, String username) {
        return validatePassword(pluginConfigurationService.getConfiguration(), password, username);
    }

    /** One message a broken rule; the character rules count through the characteristics rule that holds them. */
    @Override
    public List<String> validatePassword(PluginConfiguration passPolicyConfiguration, String password, String username) {
        // Messages follow the rule order: length, characteristics, then history. The list is empty
        // when the policy is off or every rule passes, and Stream.toList makes it unmodifiable.
        return getPasswordRulesHelp(passPolicyConfiguration, username).stream()
                .filter(rule -> !rule.isCharacterRule() && !rule.isPasswordValid(password))
                .map(PolicyRule::getHelpMessage)
                .toList();
    }

    @Override
    public PasswordValidator getPasswordValidator() {
        List<Rule> rules = new ArrayList<>();
        // A character rule is already checked inside the characteristics rule. Adding it on its
        // own would make it required whatever numberOfCharacteristics says.
        for (PolicyRule rule : getPasswordRulesHelp(pluginConfigurationService.getConfiguration(), null)) {
            if (!rule.isCharacterRule()) {
                rules.add(rule.getRule());
            }
        }
        return new PasswordValidator(rules);
    }

    @Override
    public List<PolicyRule> getPasswordRulesHelp(PluginConfiguration configuration, String username) {
        List<PolicyRule> rules = new ArrayList<>();
        // A disabled policy yields no rules, so validatePassword returns no messages and
        // validatePasswordWithRules returns an empty map.
        if (!configuration.getEnabled()) {
            return rules;
        }
        // The params map fills the {minLength} and {maxLength} placeholders in the "length"
        // message through PasswordMessageResolver.
        rules.add(new PolicyRule(new LengthRule(configuration.getMinPasswordLength(), configuration.getMaxPasswordLength()), "length",
                Map.of("minLength", configuration.getMinPasswordLength(), "maxLength", configuration.getMaxPasswordLength()), messageResolver));

        // When numberOfCharacteristics is 0, no character rule is built, even if counts such as
        // digitCharacterRule are above 0.
        if (configuration.getNumberOfCharacteristics() > 0) {
            // The LinkedHashMap keeps the order digit, nonAlphanumeric, uppercase, lowercase, both
            // in the characteristics rule and in the help entries.
            Map<String, CharacterRule> characterRules = new LinkedHashMap<>();
            addCharacterRule(characterRules, "digit", configuration.getDigitCharacterRule(), DigitCharacterRule::new);
            addCharacterRule(characterRules, "nonAlphanumeric", configuration.getNonAlphanumericCharacterRule(), NonAlphanumericCharacterRule::new);
            addCharacterRule(characterRules, "uppercase", configuration.getUppercaseCharacterRule(), UppercaseCharacterRule::new);
            addCharacterRule(characterRules, "lowercase", configuration.getLowercaseCharacterRule(), LowercaseCharacterRule::new);

            CharacterCharacteristicsRule characteristicsRule = new CharacterCharacteristicsRule();
            // For example, with numberOfCharacteristics 2 and only digit 1 and uppercase 2 set,
            // the password needs both: one digit and two uppercase letters. If three character
            // rules were set, any two of them would be enough.
            characteristicsRule.setNumberOfCharacteristics(configuration.getNumberOfCharacteristics());
            characteristicsRule.getRules().addAll(characterRules.values());
            rules.add(new PolicyRule(characteristicsRule, "characteristics",
                    Map.of("numberOfCharacteristics", configuration.getNumberOfCharacteristics()), messageResolver));
            // Each character rule also gets its own entry keyed by its kind, with {count} filled
            // from its minimum, so validatePasswordWithRules can report each one separately.
            characterRules.forEach((key, rule) ->
                    rules.add(new PolicyRule(rule, key, Map.of("count", rule.getNumberOfCharacters()), messageResolver)));
        }

        // A value of 0 leaves out the history rule. Otherwise the rule is built with the DAO and
        // the given username.
        if (configuration.getPasswordsRemebmeredInHistory() > 0) {
            rules.add(new PolicyRule(new HistoryRule(userPasswordHistoryDAO, username), "history",
                    Map.of("passwordsRemembered", configuration.getPasswordsRemebmeredInHistory()), messageResolver));
        }
        return rules;
    }

    private static void addCharacterRule(Map<String, CharacterRule> characterRules, String key, int count,
                                         IntFunction<CharacterRule> rule) {
        // A count of 0 leaves that character class out of the characteristics rule entirely.
        if (count > 0) {
            characterRules.put(key, rule.apply(count));
        }
    }

    @Override
    public Map<String, Boolean> validatePasswordWithRules(String password, String username) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (PolicyRule rule : getPasswordRulesHelp(pluginConfigurationService.getConfiguration(), username)) {
            // Each rule kind has its own key, so every rule appears once. Unlike validatePassword,
            // the character rules are included here.
            result.put(rule.getKey(), rule.isPasswordValid(password));
        }
        return result;
    }

    @Override
    public void savePasswordToHistory(String username, String password) {
        // The configured history size is passed to the DAO with every save.
        userPasswordHistoryDAO.save(username, password, pluginConfigurationService.getConfiguration().getPasswordsRemebmeredInHistory());
    }

    @Override
    public void userPasswordChanged(ConfluenceUser user, String password) {
        UserPreferences preferences = userAccessor.getUserPreferences(user);
        // Sets the change time to now and removes both sent-notice dates, so no sent-notice record
        // from the old password remains.
        UserPreferencesUtils.setDate(UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE, preferences, new Date());
        preferences.remove(UserPasswordPolicy.LAST_EXPIRATION_NOTIFICATION_SEND_DATE);
        preferences.remove(UserPasswordPolicy.LAST_EXPIRED_NOTIFICATION_SEND_DATE);
        savePasswordToHistory(user.getName(), password);
    }

    @Override
    public void userPasswordChanged(String username, String password) {
        userPasswordChanged(userAccessor.getUserByName(username), password);
    }

    @Override
    public Hours getUserPasswordAgeInHours(ConfluenceUser user) {
        Date lastChange = UserPreferencesUtils.getDate(UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE, userAccessor.getUserPreferences(user));
        // Returns null when no change date is stored. Otherwise it counts whole hours, truncated,
        // so a change 49 hours 50 minutes ago gives 49.
        return lastChange != null ? Hours.hoursBetween(new DateTime(lastChange), new DateTime()) : null;
    }

    @Override
    public UserPasswordPolicy createLazyUserPasswordPolicy(ConfluenceUser user, PluginConfiguration passPolicyconfiguration) {
        // Each call builds a new UserPasswordPolicy around the user's current preferences and the
        // given configuration.
        return new UserPasswordPolicy(user, userAccessor.getUserPreferences(user), passPolicyconfiguration,
                passwordExpirationService, userDirectoryService, permissionManager);
    }

    /** The newest entry of a history is the current password: only a user without a history gets it saved. */
    @Override
    public void saveDistinctPasswordToHistory(String username, String password) {
        if (userPasswordHistoryDAO.count(username) == 0) {
            savePasswordToHistory(username, password);
        }
    }
}
