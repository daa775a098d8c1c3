/*
 * Scans each user name with Confluence access, decides per user whether a password-expiration
 * warning or a password-expired notice is due, and queues an HTML mail for it. executeNotifier
 * drives a run: it checks the license and plugin state and the configuration, calls
 * sendNotificationIfNeeded for each user, then records the run time. checkNeedRunNotifier reads
 * the stored password-change and last-notice dates from the user's preferences and hands them to
 * PasswordExpirationNotifierChecker, whose NotifierData picks which mail goes out. After a mail is
 * queued, the matching send date is written back into those same preferences so later runs take it
 * into account. Mails are built by createEmail and added to the task manager's "mail" queue
 * instead of being sent in the calling thread.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.core.task.Task;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.action.FormatedUserPasswordPolicy;
import com.raldefen.confluence.plugins.passpolicy.EmailTemplate;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.utils.UserPreferencesUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class PasswordExpirationNotifierServiceImpl implements PasswordExpirationNotifierService {
    /**
     * Name of the task-manager queue that notification mails are added to.
     */
    public final static String MAIL = "mail";

    private final PluginConfigurationService pluginConfigurationService;
    private final PasswordPolicyService passwordPolicyService;
    private final MultiQueueTaskManager taskManager;
    private final SettingsManager settingsManager;

    private MailServerManager mailServerManager;
    private UserAccessor userAccessor;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;


    public PasswordExpirationNotifierServiceImpl(PasswordPolicyService passwordPolicyService,
                                                 PluginConfigurationService pluginConfigurationService,
                                                 MultiQueueTaskManager taskManager,
                                                 SettingsManager settingsManager,
                                                 MailServerManager mailServerManager,
                                                 LocaleManager localeManager,
                                                 UserAccessor userAccessor,
                                                 FormatSettingsManager formatSettingsManager) {
        this.pluginConfigurationService = pluginConfigurationService;
        this.passwordPolicyService = passwordPolicyService;
        this.taskManager = taskManager;
        this.settingsManager = settingsManager;
        this.mailServerManager = mailServerManager;
        this.localeManager = localeManager;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
    }

    @Override
    public void executeNotifier() {
        // One timestamp is taken before the loop so every user in a run is judged against the same
        // instant, and the recorded execution time matches it.
        DateTime nowDateTime = new DateTime();

        if (pluginConfigurationService.isLicenseValidAndPluginEnabled()) {
            PluginConfiguration configuration = pluginConfigurationService.getConfiguration();

            // If the notifier is disabled or the maximum password age is 0 or below, the run does
            // nothing at all, not even updating the last-execution date.
            if (configuration.getPasswordExpirationNotifierEnabled() && configuration.getMaximumPasswordAge() > 0) {

                // Users are handled one after another in this thread with no exception handling,
                // so a failure for one user ends the loop and the execution date below is not
                // recorded.
                for (String userName : userAccessor.getUserNamesWithConfluenceAccess()) {
                    sendNotificationIfNeeded(configuration,
                                             userAccessor.getUserByName(userName),
                                             nowDateTime);
                }

                // Reached only after every user has been processed.
                pluginConfigurationService.updateLastPasswordExpirationNotifierExecution(nowDateTime.toDate());
            }
        }
    }

    private void sendNotificationIfNeeded(PluginConfiguration configuration,
                                          ConfluenceUser user,
                                          DateTime nowDateTime) {
        // The same preferences object is used both for the check and for storing the send date
        // afterwards.
        final UserPreferences userPreferences = userAccessor.getUserPreferences(user);

        PasswordExpirationNotifierChecker.NotifierData notifierData = checkNeedRunNotifier(configuration,
                                                                                           userPreferences,
                                                                                           nowDateTime);
        // A null result means nothing is to be sent for this user, and the policy object is then
        // never built.
        if (notifierData != null) {
            final UserPasswordPolicy userPasswordPolicy =
                    passwordPolicyService.createLazyUserPasswordPolicy(user, configuration);

            FormatedUserPasswordPolicy formatedUserPasswordPolicy = new FormatedUserPasswordPolicy(userPasswordPolicy,
                                                                                                   notifierData);
            // Only one mail goes out per user and run: when the warning is due, the expired notice
            // is not considered even if its flag is also set. Each branch stores its own send date
            // so the checker can tell when that kind of mail last went out.
            if (notifierData.isNeedRunNotifier()) {
                sendPasswordExpirationNotification(user, formatedUserPasswordPolicy);
                UserPreferencesUtils.setDate(UserPasswordPolicy.LAST_EXPIRATION_NOTIFICATION_SEND_DATE,
                                             userPreferences,
                                             nowDateTime.toDate());
            } else if (notifierData.isSendPasswordExpiredNotification()) {
                sendPasswordExpiredNotification(user, formatedUserPasswordPolicy);
                UserPreferencesUtils.setDate(UserPasswordPolicy.LAST_EXPIRED_NOTIFICATION_SEND_DATE,
                                             userPreferences,
                                             nowDateTime.toDate());
            }
        }
    }

    /**
     * Uses the warning template; the configuration is fetched again here rather than reusing the
     * one read in executeNotifier.
     */
    private void sendPasswordExpirationNotification(User user, FormatedUserPasswordPolicy userPasswordPolicy) {
        EmailTemplate emailTemplate =
                pluginConfigurationService.getConfiguration().getPasswordExpirationNotifierEmailTemplate();


        sendNotification(user, userPasswordPolicy, emailTemplate);
    }

    /**
     * Same path as the warning, but with the template for passwords that have already expired.
     */
    private void sendPasswordExpiredNotification(User user, FormatedUserPasswordPolicy userPasswordPolicy) {
        EmailTemplate emailTemplate =
                pluginConfigurationService.getConfiguration().getPasswordExpiredNotifierEmailTemplate();


        sendNotification(user, userPasswordPolicy, emailTemplate);
    }

    private void sendNotification(User user,
                                  FormatedUserPasswordPolicy userPasswordPolicy,
                                  EmailTemplate emailTemplate) {
        // Without a default SMTP server nothing is queued, yet the caller still records a send
        // date for this notification.
        if (mailServerManager.getDefaultSMTPMailServer() != null) {
            final String defaultFrom =
                    mailServerManager.getDefaultSMTPMailServer().getDefaultFrom();
            // The base URL is handed to the template so the body can build absolute links.
            final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

            // The locale comes from the user held by the policy wrapper, which is the same user
            // passed in by sendNotificationIfNeeded.
            Locale locale = localeManager.getLocale(userPasswordPolicy.getUser());
            final Email email = createEmail(user.getEmail(),
                                            defaultFrom,
                                            emailTemplate,
                                            userPasswordPolicy,
                                            baseUrl,
                                            locale);

            // Sending is deferred: the item's send method runs only when the task manager
            // processes the MAIL queue, and the intersection cast makes the method reference
            // implement both Task and Serializable.
            final SingleMailQueueItem item = new SingleMailQueueItem(email);
            // the queued task has to be serializable
            taskManager.addTask(MAIL, (Task & Serializable) item::send);
        }
    }

    /**
     * Builds the message. Dates in the body are formatted in the recipient's time zone taken from
     * their preferences, while the sender name, subject and body text are chosen for the given
     * locale.
     */
    private Email createEmail(String recipient,
                              String defaultFrom,
                              EmailTemplate emailTemplate,
                              FormatedUserPasswordPolicy userPasswordPolicy,
                              String baseUrl,
                              Locale locale) {
        ConfluenceUser user = userPasswordPolicy.getUser();
        UserPreferences userPreferences = userAccessor.getUserPreferences(user);
        DateFormatter dateFormatter = new DateFormatter(userPreferences.getTimeZone(),
                                                        formatSettingsManager,
                                                        localeManager);

        final Email email = new Email(recipient);
        email.setFrom(defaultFrom);
        email.setFromName(emailTemplate.getFromName().getValueForLocale(locale));

        email.setSubject(emailTemplate.getSubject().getValueForLocale(locale));
        email.setBody(emailTemplate.evaluateBody(userPasswordPolicy, baseUrl, dateFormatter, locale));
        // The template output is sent as HTML.
        email.setMimeType("text/html");

        return email;
    }

    /**
     * Works from one user's preferences without sending anything. Dates that were never stored are
     * passed to the checker as null, not replaced by defaults.
     */
    @Override
    public PasswordExpirationNotifierChecker.NotifierData checkNeedRunNotifier(PluginConfiguration configuration,
                                                                               UserPreferences userPreferences,
                                                                               DateTime nowDateTime) {
        Date lastPasswordChangeDate = UserPreferencesUtils.getDate(UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE,
                                                                   userPreferences);
        Date lastPasswordExpirationNotificationSendDate =
                UserPreferencesUtils.getDate(UserPasswordPolicy.LAST_EXPIRATION_NOTIFICATION_SEND_DATE,
                                             userPreferences);
        Date lastPasswordExpiredNotificationSendDate =
                UserPreferencesUtils.getDate(UserPasswordPolicy.LAST_EXPIRED_NOTIFICATION_SEND_DATE,
                                             userPreferences);

        DateTime lastPasswordChangeDateTime = null;
        // The maximum age and the notifier duration both come from the plugin configuration, so
        // every user in a run is held to the same limits.
        Integer maximumPasswordAge = configuration.getMaximumPasswordAge();
        DateTime lastPasswordExpirationNotificationSendDateTime =
                lastPasswordExpirationNotificationSendDate != null ?
                        new DateTime(lastPasswordExpirationNotificationSendDate) :
                        null;
        DateTime lastPasswordExpiredNotificationSendDateDateTime =
                lastPasswordExpiredNotificationSendDate != null ?
                        new DateTime(lastPasswordExpiredNotificationSendDate) :
                        null;

        if (lastPasswordChangeDate != null) {
            lastPasswordChangeDateTime = new DateTime(lastPasswordChangeDate);
        }

        // The per-user flag is false when it has never been set; it is the same preference key
        // that PasswordExpirationServiceImpl writes.
        Boolean isExpiringPolicyEnabledForUser = userPreferences.getBoolean("com.raldefen.jira.plugins.passpolicy:expiring-policy-enabled").orElse(false);

        return PasswordExpirationNotifierChecker.checkNeedRunNotifier(nowDateTime,
                                                                      lastPasswordChangeDateTime,
                                                                      maximumPasswordAge,
                                                                      configuration.getPasswordExpirationNotifierDuration(),
                                                                      lastPasswordExpirationNotificationSendDateTime,
                                                                      lastPasswordExpiredNotificationSendDateDateTime,
                                                                      isExpiringPolicyEnabledForUser);
    }

}
