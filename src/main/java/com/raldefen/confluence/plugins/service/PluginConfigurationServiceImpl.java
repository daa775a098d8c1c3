/*
 * Stores each plain setting as its own string property through PasswordPolicyPropertiesService and
 * assembles a PluginConfiguration from them. It then attaches the two notice templates, built from
 * the translated texts. Each translated text is stored as JSON under its id, and until one is
 * saved its JSON is built from Confluence's languages and the fresh-install text. The enabled and
 * locking checks rebuild the whole configuration on every call. Paging calls are handed straight
 * to the user and group helpers.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.confluence.plugins.action.FormattedGroupPasswordExpirationPolicy;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHelper;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHolder;
import com.raldefen.confluence.plugins.utils.GroupsUtils;
import com.raldefen.confluence.plugins.utils.LicenseUtils;
import com.raldefen.confluence.plugins.utils.Page;
import com.raldefen.confluence.plugins.utils.PageResponse;
import com.raldefen.confluence.plugins.utils.UsersUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PluginConfigurationServiceImpl implements PluginConfigurationService {

    /**
     * This property name is not a PluginConfiguration field, so getConfiguration never reads or
     * overwrites it.
     */
    private static final String LAST_NOTIFIER_EXECUTION = "lastPasswordExpirationNotifierExecution";

    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;
    private final PluginLicenseManager licenseManager;
    private final UsersUtils usersUtils;
    private final GroupsUtils groupsUtils;
    private final LanguageManager languageManager;
    private final LocaleManager localeManager;
    private final VelocityHelperService velocityHelperService;

    @Override
    public PluginConfiguration getConfiguration() {
        Map<String, String> stored = new HashMap<>();
        // The property names of a fresh configuration are the setting names. Only stored values
        // are collected, so any missing setting keeps its fresh-install value in fromProperties.
        for (String setting : new PluginConfiguration().toProperties().keySet()) {
            String value = passwordPolicyPropertiesService.getPropertyValue(setting);
            if (value != null) {
                stored.put(setting, value);
            }
        }
        PluginConfiguration configuration = PluginConfiguration.fromProperties(stored);
        // Both templates share one sender-name holder, while each gets its own subject and body.
        LangTranslationHolder fromName = getTranslation(EmailTemplate.FROM_NAME);
        configuration.setPasswordExpirationNotifierEmailTemplate(new EmailTemplate(fromName,
                getTranslation(EmailTemplate.EXPIRING_SUBJECT), getTranslation(EmailTemplate.EXPIRING_BODY), velocityHelperService));
        configuration.setPasswordExpiredNotifierEmailTemplate(new EmailTemplate(fromName,
                getTranslation(EmailTemplate.EXPIRED_SUBJECT), getTranslation(EmailTemplate.EXPIRED_BODY), velocityHelperService));
        return configuration;
    }

    @Override
    public void saveConfiguration(PluginConfiguration configuration) {
        // Writes every plain setting, including those equal to their defaults. The transient
        // templates are not part of toProperties, so the translated texts stay as stored.
        configuration.toProperties().forEach(passwordPolicyPropertiesService::setPropertyValue);
    }

    @Override
    public String getTranslationJson(String translationId) {
        String json = passwordPolicyPropertiesService.getPropertyValue(translationId);
        // Until a translation of the id is saved, the JSON is built each time from all Confluence
        // languages, the site default locale and the DEFAULT_TEXTS text, which is null for an
        // unknown id.
        return json != null ? json : LangTranslationHelper.forLanguages(languageManager.getLanguages(),
                localeManager.getSiteDefaultLocale(), EmailTemplate.DEFAULT_TEXTS.get(translationId));
    }

    private LangTranslationHolder getTranslation(String translationId) {
        return LangTranslationHelper.getObject(getTranslationJson(translationId));
    }

    @Override
    public boolean pluginEnabled() {
        return getConfiguration().getEnabled();
    }

    @Override
    public boolean isUserAccountLockingEnabled() {
        PluginConfiguration configuration = getConfiguration();
        // Locking counts only while the policy as a whole is enabled.
        return configuration.getEnabled() && configuration.getUserAccountLockingEnabled();
    }

    @Override
    public boolean isLicenseValidAndPluginEnabled() {
        // The && short-circuits, so the configuration is read only when the license is valid.
        return LicenseUtils.isValid(licenseManager) && pluginEnabled();
    }

    @Override
    public Date getLastPasswordExpirationNotifierExecution() {
        String value = passwordPolicyPropertiesService.getPropertyValue(LAST_NOTIFIER_EXECUTION);
        // The value is stored as milliseconds since the epoch. It is null before the first update,
        // and a non-numeric stored value makes parseLong throw NumberFormatException.
        return value != null ? new Date(Long.parseLong(value)) : null;
    }

    @Override
    public void updateLastPasswordExpirationNotifierExecution(Date date) {
        passwordPolicyPropertiesService.setPropertyValue(LAST_NOTIFIER_EXECUTION, String.valueOf(date.getTime()));
    }

    @Override
    public PageResponse<ConfluenceUser> getWritableActiveUsersPage(Page page, String searchString) {
        return usersUtils.getUsersPaged(page, searchString);
    }

    @Override
    public PageResponse<FormattedGroupPasswordExpirationPolicy> getGroupsPage(UserAccessor userAccessor, Page page, String searchString) {
        return groupsUtils.getGroupPaged(userAccessor, page, searchString);
    }
}
