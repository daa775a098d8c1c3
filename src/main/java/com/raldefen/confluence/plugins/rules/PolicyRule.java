/*
 * Pairs a vt-password Rule with a message key and parameters, so one policy entry can test a plain
 * password string and also produce its help text through the resolver. The instanceof checks let
 * callers tell character and dictionary rules apart.
 */
package com.raldefen.confluence.plugins.rules;

import com.raldefen.confluence.plugins.passpolicy.PasswordMessageResolver;

import edu.vt.middleware.password.CharacterRule;
import edu.vt.middleware.password.DictionaryRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.Rule;

import java.util.Map;

public class PolicyRule {
	private final Rule rule;

	private final String key;

	private final Map<String, ?> parameters;

	private final PasswordMessageResolver messageResolver;

	public PolicyRule(Rule rule, String key, Map<String, ?> parameters, PasswordMessageResolver messageResolver) {
		this.rule = rule;
		this.key = key;
		this.parameters = parameters;
		this.messageResolver = messageResolver;
	}

	public String getHelpMessage() {
		return messageResolver.resolve(key, parameters);
	}

	public boolean isPasswordValid(String password) {
		// Wraps the raw string in fresh Password and PasswordData objects on each call and keeps
		// only the validity flag of the result.
		return rule.validate(new PasswordData(new Password(password))).isValid();
	}

	public Rule getRule() {
		return rule;
	}

	public String getKey() {
		return key;
	}

	public boolean isCharacterRule() {
		return rule instanceof CharacterRule;
	}

	public boolean isDictionaryRule() {
		return rule instanceof DictionaryRule;
	}

}
