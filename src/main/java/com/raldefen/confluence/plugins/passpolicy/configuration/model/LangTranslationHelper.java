/*
 * Converts LangTranslationHolder to and from JSON with Gson, so a translated setting can be stored
 * as one JSON string. The helpers parse a stored string, read or change the entry with a given
 * key, and write it back. forLanguages builds a new string holding the same text under every
 * language.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration.model;

import com.atlassian.confluence.languages.Language;
import com.google.gson.Gson;
import com.raldefen.confluence.plugins.upgrade.util.LocaleUtil;

import java.util.List;
import java.util.Locale;

public class LangTranslationHelper {

	public static String toString(LangTranslationHolder holder) {

		Gson gson = new Gson();
		return gson.toJson(holder, LangTranslationHolder.class);
	}

	/**
	 * Changes every entry whose key equals the given key, duplicates included; an unknown key or
	 * null translations leaves the content as parsed, and the JSON is still rewritten.
	 */
	public static String updateJson(String oldJson, String key, String newValue) {

		Gson gson = new Gson();

		LangTranslationHolder holder = gson.fromJson(oldJson, LangTranslationHolder.class);

		if (holder.getTranslations() != null) {
			for (LangTranslation lTrans : holder.getTranslations()) {
				if (lTrans.getKey().equals(key)) {
					lTrans.setTrnaslationValue(newValue);
				}
			}
		}
		return gson.toJson(holder);
	}

	/**
	 * The first matching entry wins; if none matches, falls back to the entry under the default
	 * language key, and returns null when that is also absent or unset.
	 */
	public static String getValue(String json, String key) {
		Gson gson = new Gson();

		LangTranslationHolder holder = gson.fromJson(json, LangTranslationHolder.class);

		if (holder.getTranslations() != null) {
			for (LangTranslation lTrans : holder.getTranslations()) {
				if (lTrans.getKey().equals(key)) {
					return lTrans.getTrnaslationValue();
				}
			}
		}
		return holder.getValueForLocale(holder.getDefaultLanguageKey());
	}

	public static LangTranslationHolder getObject(String json) {
		Gson gson = new Gson();

		return gson.fromJson(json, LangTranslationHolder.class);
	}

	/**
	 * True when Gson parses the text without throwing, regardless of which fields it contains.
	 */
	public static boolean isAJSON(String json) {
		Gson gson = new Gson();

		try {
			gson.fromJson(json, LangTranslationHolder.class);
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/** The same text for every language, as JSON, with the default locale as the default language. */
	public static String forLanguages(List<Language> languages, Locale defaultLocale, String text) {
		LangTranslationHolder.LangTranslationHolderBuilder builder = new LangTranslationHolder.LangTranslationHolderBuilder()
				.defaultLanguageKey(LocaleUtil.buildKey(defaultLocale));
		for (Language language : languages) {
			// Each language's key comes from LocaleUtil.buildKey and its description is the
			// language name, so the default key set above matches only if it is built the same
			// way.
			builder.addLanguageTransalation(LocaleUtil.buildKey(language.getLocale()), language.getName(), text);
		}
		return toString(builder.build());
	}
}
