/*
 * Holds the translations for one setting plus the key of the default language. Lookups scan the
 * list in order and return the first entry whose key matches exactly. The nested builder fills a
 * single instance and creates the list only on the first added translation.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LangTranslationHolder {

	private String defaultLanguageKey;

	private List<LangTranslation> translations;

	public List<LangTranslation> getTranslations() {
		return translations;
	}

	public void setTranslations(List<LangTranslation> translations) {
		this.translations = translations;
	}

	public String getDefaultLanguageKey() {
		return defaultLanguageKey;
	}

	public String getValueForLocale(String locale) {

		// A holder with no translations, or a null key, yields null rather than throwing.
		if (translations == null || locale == null)
			return null;

		for (LangTranslation tran : translations) {
			if (tran.getKey().equals(locale))
				return tran.getTrnaslationValue();
		}

		return null;
	}

	public String getValueForLocale(Locale locale) {

		// Builds language + "_" + country, e.g. Locale("de","DE") gives "de_DE"; a locale with no
		// country gives "de_", which matches only a key stored exactly that way.
		return getValueForLocale(locale.getLanguage() + "_" + locale.getCountry());

	}

	public void setDefaultLanguageKey(String defaultLanguageKey) {
		this.defaultLanguageKey = defaultLanguageKey;
	}

	public static class LangTranslationHolderBuilder {

		/**
		 * build returns this same instance, so calls on the builder after build still change the
		 * returned holder.
		 */
		LangTranslationHolder ltHolder = new LangTranslationHolder();

		public LangTranslationHolder build() {
			return ltHolder;
		}

		public LangTranslationHolderBuilder defaultLanguageKey(String defaultLanguageKey) {
			ltHolder.defaultLanguageKey = defaultLanguageKey;
			return this;
		}

		public LangTranslationHolderBuilder addLanguageTransalation(String key, String keyDesc,
				String translation) {
			// The list is created lazily, so a holder built with no languages keeps translations
			// null, which getValueForLocale treats as no match.
			if (ltHolder.translations == null) {
				ltHolder.translations = new ArrayList<LangTranslation>();
			}
			ltHolder.translations.add(new LangTranslation(key, keyDesc, translation));
			return this;
		}

	}

}
