/*
 * Builds a key by joining the locale's language and country with an underscore.
 */
package com.raldefen.confluence.plugins.upgrade.util;

import java.util.Locale;

public class LocaleUtil {
    public static String buildKey(Locale l) { return l.getLanguage()+"_"+l.getCountry(); }
}
