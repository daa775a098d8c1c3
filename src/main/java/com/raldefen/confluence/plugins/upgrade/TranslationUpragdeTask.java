/*
 * Build-2 upgrade task that converts each stored notifier text, looked up by the ids of the
 * default email texts, from plain text into the form that LangTranslationHelper.forLanguages
 * builds from the installed languages and the site default locale. It writes the result back under
 * the same id. It reads the values from the properties service, where task 1 has put them when
 * tasks run in build order.
 */
package com.raldefen.confluence.plugins.upgrade;

import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHelper;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;

import java.util.Collection;
import java.util.Collections;

import lombok.RequiredArgsConstructor;

/** Older versions kept the notifier's texts as plain text: each becomes the same text for every installed language. */
@RequiredArgsConstructor
public class TranslationUpragdeTask implements PluginUpgradeTask {

    private final LanguageManager languageManager;
    private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;
    private final LocaleManager localeManager;

    @Override
    public int getBuildNumber() {
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "Turns the notifier's plain texts into translated texts";
    }

    @Override
    public Collection<Message> doUpgrade() {
        for (String translationId : EmailTemplate.DEFAULT_TEXTS.keySet()) {
            String text = passwordPolicyPropertiesService.getPropertyValue(translationId);
            // A null value means nothing is stored for the id, and it stays unset. A text that
            // isAJSON accepts counts as already converted, which keeps a repeated run from
            // converting it twice.
            if (text != null && !LangTranslationHelper.isAJSON(text)) {
                passwordPolicyPropertiesService.setPropertyValue(translationId, LangTranslationHelper.forLanguages(
                        languageManager.getLanguages(), localeManager.getSiteDefaultLocale(), text));
            }
        }
        return Collections.emptyList();
    }

    @Override
    public String getPluginKey() {
        return PluginConstants.PLUGIN_KEY;
    }
}
