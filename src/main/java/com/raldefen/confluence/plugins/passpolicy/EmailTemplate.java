/*
 * Holds one notice's translated sender name, subject and body, and renders the body as a Velocity
 * template for a given policy, base URL, date formatter and locale. The five id constants name the
 * translated texts and, in PluginConfigurationServiceImpl, the properties they are stored under.
 * DEFAULT_TEXTS gives each id its fresh-install text and keeps insertion order. evaluateBody looks
 * the body up for the locale first and for the holder's default language if none is found, then
 * renders it with a context of three names.
 */
package com.raldefen.confluence.plugins.passpolicy;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.raldefen.confluence.plugins.action.FormatedUserPasswordPolicy;
import com.raldefen.confluence.plugins.passpolicy.configuration.model.LangTranslationHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class EmailTemplate {

    /**
     * The expiring and expired notices share FROM_NAME, and each has its own subject and body id.
     */
    public static final String FROM_NAME = "passwordExpirationNotifierEmailFromName";
    public static final String EXPIRING_SUBJECT = "passwordExpirationNotifierEmailSubject";
    public static final String EXPIRING_BODY = "passwordExpirationNotifierEmailBody";
    public static final String EXPIRED_SUBJECT = "passwordExpiredNotifierEmailSubject";
    public static final String EXPIRED_BODY = "passwordExpiredNotifierEmailBody";

    /** The translated texts of the notices, each by its id, with its text on a fresh install. */
    public static final Map<String, String> DEFAULT_TEXTS = new LinkedHashMap<>();

    static {
        DEFAULT_TEXTS.put(FROM_NAME, "Confluence");
        DEFAULT_TEXTS.put(EXPIRING_SUBJECT, "Your Confluence password expires soon");
        // The names $policy, $baseUrl and $dateFormatter in these bodies are the three names
        // evaluateBody puts into the Velocity context, so renaming one side alone leaves that
        // reference unrendered.
        DEFAULT_TEXTS.put(EXPIRING_BODY, "<p>Dear $policy.user.fullName,</p>"
                + "<p>your Confluence password expires on $dateFormatter.formatDateTime($policy.notifierData.expirationDate.toDate()).</p>"
                + "<p>Please change it: <a href=\"$baseUrl/users/changemypassword.action\">$baseUrl/users/changemypassword.action</a></p>");
        DEFAULT_TEXTS.put(EXPIRED_SUBJECT, "Your Confluence password has expired");
        DEFAULT_TEXTS.put(EXPIRED_BODY, "<p>Dear $policy.user.fullName,</p>"
                + "<p>your Confluence password expired on $dateFormatter.formatDateTime($policy.notifierData.expirationDate.toDate()).</p>"
                + "<p>Please change it at your next login: <a href=\"$baseUrl/users/changemypassword.action\">$baseUrl/users/changemypassword.action</a></p>");
    }

    private final LangTranslationHolder fromName;
    private final LangTranslationHolder subject;
    private final LangTranslationHolder body;
    private final VelocityHelperService velocityHelperService;

    public String evaluateBody(FormatedUserPasswordPolicy policy, String baseUrl, DateFormatter dateFormatter, Locale locale) {
        String template = body.getValueForLocale(locale);
        // Only a null result triggers the fallback, so an empty text for the locale is rendered as
        // it is.
        if (template == null) {
            template = body.getValueForLocale(body.getDefaultLanguageKey());
        }
        Map<String, Object> context = new HashMap<>();
        context.put("policy", policy);
        context.put("baseUrl", baseUrl);
        context.put("dateFormatter", dateFormatter);
        return velocityHelperService.getRenderedContent(template, context);
    }
}
