// Stand-in for Confluence: the site's and each user's locale.
package com.atlassian.confluence.languages;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.user.User;

import java.util.Locale;

public class LocaleManager {
    private final Locale siteDefault;

    public LocaleManager(Locale siteDefault) {
        this.siteDefault = siteDefault;
    }

    public Locale getSiteDefaultLocale() {
        return siteDefault;
    }

    public Locale getLocale(User user) {
        if (user instanceof ConfluenceUserImpl u && u.getLocale() != null) {
            return u.getLocale();
        }
        return siteDefault;
    }
}
