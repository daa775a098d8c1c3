package com.raldefen.confluence.plugins.passpolicy.configuration.rest;

import lombok.Data;

/** One setting to save: its id, the value and, for a translated text, the language key (e.g. de_DE). */
@Data
public class ConfigJsonMessage {
    private String id;
    private String value;
    private String key;
}
