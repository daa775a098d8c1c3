package com.raldefen.confluence.plugins.passpolicy;

import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

/** Resolves a rule's key, with its named parameters, to its message in the add-on's i18n properties. */
@Component
public class PasswordMessageResolver {

    private static final String I18N = "i18n/passpolicy";
    private static final String RULE_KEY_PREFIX = "passpolicy.rule.";

    public String resolve(String key, Map<String, ?> parameters) {
        String message = ResourceBundle.getBundle(I18N).getString(RULE_KEY_PREFIX + key);
        for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
            message = message.replace("{" + parameter.getKey() + "}", String.valueOf(parameter.getValue()));
        }
        return message;
    }
}
