/*
 * Backs the settings page by listing settings and translated texts as id/value rows, listing
 * groups with their expiry flag, checking one submitted setting and saving one. Plain settings are
 * stored as one property each. A translated text is one property holding JSON for all languages,
 * so saving a single language merges it into that JSON. validateConfig chooses its checks from the
 * type of the setting's fresh-install value in PluginConfiguration, and it checks a number setting
 * against that setting's entry in RANGES.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration;

import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.google.gson.JsonPrimitive;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHelper;
import com.raldefen.confluence.plugins.passpolicy.configuration.rest.ConfigJsonMessage;
import com.raldefen.confluence.plugins.passpolicy.configuration.rest.ConfigJsonResponse;
import com.raldefen.confluence.plugins.service.PasswordExpirationService;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;
import com.raldefen.confluence.plugins.upgrade.util.LocaleUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PasswordPolicyConfigurationServiceImpl implements PasswordPolicyConfigurationService {

	/** The ranges of the numeric settings, as PasswordPolicyConfiguration.validate checks them. */
	private static final Map<String, int[]> RANGES = Map.ofEntries(
			Map.entry("maximumPasswordAge", new int[]{0, 365}),
			Map.entry("passwordsRemebmeredInHistory", new int[]{0, 100}),
			Map.entry("minPasswordLength", new int[]{6, 255}),
			Map.entry("maxPasswordLength", new int[]{6, 255}),
			Map.entry("numberOfCharacteristics", new int[]{0, 4}),
			Map.entry("digitCharacterRule", new int[]{0, 255}),
			Map.entry("nonAlphanumericCharacterRule", new int[]{0, 255}),
			Map.entry("uppercaseCharacterRule", new int[]{0, 255}),
			Map.entry("lowercaseCharacterRule", new int[]{0, 255}),
			Map.entry("passwordExpirationNotifierDuration", new int[]{1, 31}),
			Map.entry("daysAfterPasswordExpirationToLockUserAccount", new int[]{1, 1000}),
			Map.entry("numberOfFailedAttemptsToLockUser", new int[]{1, Integer.MAX_VALUE}));

	private final PluginConfigurationService pluginConfigurationService;
	private final PasswordPolicyPropertiesService passwordPolicyPropertiesService;
	private final PasswordExpirationService passwordExpirationService;
	private final UserAccessor userAccessor;
	private final LanguageManager languageManager;

	@Override
	public List<Map<String, String>> getConfigsAsList() {
		List<Map<String, String>> rows = new ArrayList<>();
		// Gson skips the transient template fields, so only the plain settings arrive here, and
		// the five translated texts are appended after them.
		pluginConfigurationService.getConfiguration().toProperties().forEach((id, value) -> rows.add(Map.of("id", id, "value", value)));
		for (String translationId : EmailTemplate.DEFAULT_TEXTS.keySet()) {
			// A null locale key is passed to LangTranslationHelper.getValue for the listing, and
			// Map.of rejects a null value.
			rows.add(Map.of("id", translationId, "value", getTranslation(null, translationId)));
		}
		return rows;
	}

	@Override
	public List<Map<String, String>> getGroupsConfigAsList() {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Group group : userAccessor.getGroupsAsList()) {
			// The value of "enabled" is the group's expiry-policy flag as the string true or
			// false.
			rows.add(Map.of("name", group.getName(),
					"enabled", String.valueOf(passwordExpirationService.isExpirationPolicyEnabled(group))));
		}
		return rows;
	}

	@Override
	public void updateConfig(ConfigJsonMessage target) {
		String value = target.getValue();
		if (EmailTemplate.DEFAULT_TEXTS.containsKey(target.getId())) {
			// The submitted value holds one language only, so it is merged under target.getKey()
			// into the stored JSON (or the fresh-install JSON) and the whole JSON is written back.
			// Any other id stores its value unchanged.
			value = LangTranslationHelper.updateJson(pluginConfigurationService.getTranslationJson(target.getId()), target.getKey(), value);
		}
		passwordPolicyPropertiesService.setPropertyValue(target.getId(), value);
	}

	@Override
	public ConfigJsonResponse validateConfig(ConfigJsonMessage target) {
		ConfigJsonResponse response = new ConfigJsonResponse();
		String id = target.getId();
		String value = target.getValue();
		// The fresh-install value gives the setting's type. It is null for an unknown id and for
		// the translated-text ids, which are not fields of PluginConfiguration.
		JsonPrimitive defaultValue = id != null ? PluginConfiguration.defaultValue(id) : null;

		if (id != null && EmailTemplate.DEFAULT_TEXTS.containsKey(id)) {
			// A language key is accepted only if it is one of the keys that getLanguageList builds
			// from Confluence's languages.
			if (!getLanguageList().containsKey(target.getKey())) {
				response.addError(id, "Unknown language: " + target.getKey());
			} else if (!id.endsWith("Body") && StringUtils.isBlank(value)) {
				response.addError(id, "A value is required");
			} else if (!id.endsWith("Body") && value.length() > 250) {
				response.addError(id, "Can't be longer than 250 characters");
			}
		} else if (defaultValue == null) {
			// String.valueOf turns a null id into the error key "null".
			response.addError(String.valueOf(id), "Unknown setting: " + id);
		} else if (defaultValue.isBoolean() && !"true".equals(value) && !"false".equals(value)) {
			response.addError(id, "Must be true or false");
		} else if (defaultValue.isNumber()) {
			int[] range = RANGES.get(id);
			// isNumeric rejects empty, signed and decimal text, so negatives fail here. The
			// 10-digit cap keeps Long.parseLong in range, and the MAX_VALUE test turns away a
			// value such as 3000000000 before parseInt could throw.
			if (!StringUtils.isNumeric(value) || value.length() > 10 || Long.parseLong(value) > Integer.MAX_VALUE) {
				response.addError(id, "Not a whole number: " + value);
			} else if (Integer.parseInt(value) < range[0] || Integer.parseInt(value) > range[1]) {
				response.addError(id, "Number must be between " + range[0] + " and " + range[1] + ".");
			}
		}
		return response;
	}

	@Override
	public String getTranslation(String localeKey, String translationId) {
		return LangTranslationHelper.getValue(pluginConfigurationService.getTranslationJson(translationId), localeKey);
	}

	@Override
	public Map<String, String> getLanguageList() {
		Map<String, String> languages = new LinkedHashMap<>();
		for (Language language : languageManager.getLanguages()) {
			// The LinkedHashMap keeps LanguageManager's order, and the keys come from
			// LocaleUtil.buildKey, the same keys validateConfig checks target.getKey() against.
			languages.put(LocaleUtil.buildKey(language.getLocale()), language.getName());
		}
		return languages;
	}
}
