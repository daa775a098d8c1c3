// Stand-in for Confluence: SAL's stable user key.
package com.atlassian.sal.api.user;

import java.util.Objects;

/**
 * Unlike SAL's UserKey, this offers no getStringValue; toString gives the key.
 */
public final class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
