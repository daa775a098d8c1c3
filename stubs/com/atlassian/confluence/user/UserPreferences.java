// Stand-in for Confluence: one user's stored preferences.
package com.atlassian.confluence.user;

import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class UserPreferences {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Optional<Long> getLong(String key) {
        return value(key) instanceof Long l ? Optional.of(l) : Optional.empty();
    }

    public void setLong(String key, long value) {
        values.put(key, value);
    }

    public Optional<Boolean> getBoolean(String key) {
        return value(key) instanceof Boolean b ? Optional.of(b) : Optional.empty();
    }

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return value(key) instanceof String s ? s : null;
    }

    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    private Object value(String key) {
        return key == null ? null : values.get(key);
    }

    /**
     * This stub always gives the JVM default time zone and ignores any stored preference, unlike
     * Confluence, which gives the time zone the user has chosen.
     */
    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
