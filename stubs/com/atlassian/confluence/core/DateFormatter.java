// Stand-in for Confluence: formats dates in a user's time zone with the site's formats.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    public String formatDateTime(Date date) {
        return formatWith(formatSettingsManager.getDateTimeFormat(), date);
    }

    private String formatWith(String pattern, Date date) {
        Locale locale = localeManager == null ? null : localeManager.getSiteDefaultLocale();
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
