// Stand-in for Confluence: the site's date formats.
package com.atlassian.confluence.core;

public class FormatSettingsManager {

    public String getDateTimeFormat() {
        return "yyyy-MM-dd HH:mm";
    }
}
