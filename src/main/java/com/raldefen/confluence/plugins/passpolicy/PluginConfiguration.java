package com.raldefen.confluence.plugins.passpolicy;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The policy settings, with the values of a fresh install. Each setting is stored as one property under its field name;
 * the e-mail templates are stored as translated texts (see {@link EmailTemplate#DEFAULT_TEXTS}).
 */
@Getter
@Setter
public class PluginConfiguration {

    private static final Gson GSON = new Gson();

    private Boolean enabled = false;
    private Integer maximumPasswordAge = 0;
    private Integer passwordsRemebmeredInHistory = 0;
    private Integer minPasswordLength = 6;
    private Integer maxPasswordLength = 255;
    private Integer numberOfCharacteristics = 0;
    private Integer digitCharacterRule = 0;
    private Integer nonAlphanumericCharacterRule = 0;
    private Integer uppercaseCharacterRule = 0;
    private Integer lowercaseCharacterRule = 0;
    private Boolean adminCanSkipPasswordChange = false;

    private Boolean passwordExpirationNotifierEnabled = false;
    private Integer passwordExpirationNotifierDuration = 7;

    private Boolean userAccountLockingEnabled = false;
    private String userAccountLockedPageConent = "Your account has been locked. Please contact your Confluence administrator.";
    private Boolean userAccountLockingAfterPasswordExpirationEnabled = false;
    private Integer daysAfterPasswordExpirationToLockUserAccount = 7;
    private Boolean userAccountLockingAfterFailedLoginsEnabled = false;
    private Integer numberOfFailedAttemptsToLockUser = 5;

    private transient EmailTemplate passwordExpirationNotifierEmailTemplate;
    private transient EmailTemplate passwordExpiredNotifierEmailTemplate;

    /** The settings, each by its name, as stored. */
    public Map<String, String> toProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        GSON.toJsonTree(this).getAsJsonObject().entrySet()
                .forEach(setting -> properties.put(setting.getKey(), setting.getValue().getAsString()));
        return properties;
    }

    /** The settings that are stored, over the values of a fresh install. */
    public static PluginConfiguration fromProperties(Map<String, String> properties) {
        JsonObject stored = new JsonObject();
        properties.forEach(stored::addProperty);
        return GSON.fromJson(stored, PluginConfiguration.class);
    }

    /** The value of a fresh install (a boolean, a number or a text), null for no such setting. */
    public static JsonPrimitive defaultValue(String setting) {
        return GSON.toJsonTree(new PluginConfiguration()).getAsJsonObject().getAsJsonPrimitive(setting);
    }
}
