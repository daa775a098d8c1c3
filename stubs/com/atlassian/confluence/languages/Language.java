// Stand-in for Confluence: an installed user-interface language.
package com.atlassian.confluence.languages;

import java.util.Locale;

public class Language {
    private final Locale locale;

    public Language(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getName() {
        return locale.getDisplayName(locale);
    }
}
