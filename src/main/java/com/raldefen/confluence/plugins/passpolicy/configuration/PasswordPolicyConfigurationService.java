/*
 * Contract for reading configuration and group settings as rows of string maps, validating and
 * applying a JSON configuration change, and looking up translations and languages.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration;

import com.raldefen.confluence.plugins.passpolicy.configuration.rest.ConfigJsonMessage;
import com.raldefen.confluence.plugins.passpolicy.configuration.rest.ConfigJsonResponse;

import java.util.List;
import java.util.Map;

public interface PasswordPolicyConfigurationService {

	public  List<Map<String, String>> getConfigsAsList();
	
	public  List<Map<String, String>> getGroupsConfigAsList();
	
	public   void updateConfig(ConfigJsonMessage target) ;
	
	public  ConfigJsonResponse validateConfig(ConfigJsonMessage target);
	
	/**
	 * Order is locale key first, then translation id; ConfigurationRestService passes its path
	 * parameters in that order.
	 */
	public  String getTranslation(String localeKey, String translationId);
	
	public Map<String, String> getLanguageList();
}
