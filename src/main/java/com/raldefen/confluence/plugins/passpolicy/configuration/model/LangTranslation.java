/*
 * One translation entry: a locale key, a description of that key and the translated text, all
 * serialized by Gson inside LangTranslationHolder.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration.model;

public class LangTranslation {
	/**
	 * Matched with exact equals by the lookups in LangTranslationHolder and LangTranslationHelper,
	 * so case and separator must match the stored key.
	 */
	String key;
	String keydescription;
	String trnaslationValue;

	public LangTranslation(String key, String keydescription, String trnaslationValue) {
		this.key = key;
		this.keydescription = keydescription;
		this.trnaslationValue = trnaslationValue;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKeydescription() {
		return keydescription;
	}

	public void setKeydescription(String keydescription) {
		this.keydescription = keydescription;
	}

	public String getTrnaslationValue() {
		return trnaslationValue;
	}

	public void setTrnaslationValue(String trnaslationValue) {
		this.trnaslationValue = trnaslationValue;
	}
}
