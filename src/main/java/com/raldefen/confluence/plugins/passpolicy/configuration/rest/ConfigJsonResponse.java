package com.raldefen.confluence.plugins.passpolicy.configuration.rest;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/** The errors of a setting to save, each by the setting's id. */
@Getter
public class ConfigJsonResponse {
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addError(String id, String message) {
        errors.put(id, message);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
