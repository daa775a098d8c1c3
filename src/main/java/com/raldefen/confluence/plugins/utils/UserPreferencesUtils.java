/*
 * Saves and reads dates in Confluence user preferences as epoch-millisecond longs under a
 * caller-given key.
 */
package com.raldefen.confluence.plugins.utils;

import com.atlassian.confluence.user.UserPreferences;

import java.util.Date;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UserPreferencesUtils {

  public static Date getDate(String key, UserPreferences userPreferences) {
    // Returns null when nothing is stored under the key.
    return userPreferences.getLong(key)
            .map(Date::new)
            .orElse(null);
  }

  public static void setDate(String key, UserPreferences userPreferences, Date date) {
    // A null date fails here, because getTime is called on it.
    userPreferences.setLong(key, date.getTime());
  }

}
