/*
 * Spring Java configuration for the plugin. Each host platform service the code needs is imported
 * from OSGi as a bean. Each upgrade task is built from injected beans and then exported back to
 * OSGi under the PluginUpgradeTask interface. The imported beans form a pool that the task factory
 * methods here, and other components, receive by type. Every upgrade task comes as a pair of
 * beans: one constructs the task object and one publishes it, and the published service is what
 * the platform sees as an upgrade task.
 */
package com.raldefen.confluence.plugins.config;

import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService;
import static com.atlassian.plugins.osgi.javaconfig.OsgiServices.importOsgiService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.confluence.plugins.service.PasswordPolicyPropertiesService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;
import com.raldefen.confluence.plugins.upgrade.LockingAfterFailedLoginAttemptsSetter;
import com.raldefen.confluence.plugins.upgrade.LockingSettingsSetter;
import com.raldefen.confluence.plugins.upgrade.MoveProperitiesToAO;
import com.raldefen.confluence.plugins.upgrade.TranslationUpragdeTask;
import com.raldefen.confluence.plugins.upgrade.UserExpirationPasswordPolicySetter;
import com.raldefen.confluence.plugins.upgrade.UserPropertiesMigrationUpgradeTask;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declare your dependencies here
 */
@Configuration
public class SpringBeans
{
    // SAL
    @Bean
    public UserManager salUserManager() {
        // importOsgiService returns a bean that stands for the host's OSGi service of this type;
        // the plugin does not create or own that service.
        return importOsgiService( UserManager.class );
    }

    // Confluence
    @Bean
    public LoginManager loginManager()  {
        // Beans are named after their factory methods, so this one is loginManager while the SAL
        // UserManager above is salUserManager.
        return importOsgiService(LoginManager.class );
    }

    // enterprise libraries
    @Bean
    public PluginLicenseManager pluginLicenseManager()  {
        // The license manager is imported the same way and is available for injection by type.
        return importOsgiService(PluginLicenseManager.class );
    }

    @Bean
    public ActiveObjects activeObjects() {
        // Active Objects backs both DAOs, the one for properties and the one for password history.
        return importOsgiService(ActiveObjects.class);
    }

    /**
     * An empty destroyMethod turns off Spring's inferred close or shutdown call on this bean.
     * Without it, shutting down the plugin's context could stop the host's shared CacheManager.
     */
    @Bean(destroyMethod = "")
    public CacheManager cacheManager(){
        return importOsgiService(CacheManager.class);
    }

    @Bean
    public PluginSettingsFactory pluginSettingsFactory() {
        // Plugin settings are passed to the MoveProperitiesToAO task below.
        return importOsgiService(PluginSettingsFactory.class);
    }

    @Bean
    public UserAccessor userAccessor() {
        // The user accessor is passed to two of the upgrade tasks defined below.
        return importOsgiService(UserAccessor.class);
    }

    @Bean
    public PermissionManager permissionManager() {
        return importOsgiService(PermissionManager.class);
    }

    @Bean
    public LanguageManager languageManager() {
        // The language and locale managers are both handed to the translation task.
        return importOsgiService(LanguageManager.class);
    }

    @Bean
    public LocaleManager localeManager() {
        return importOsgiService(LocaleManager.class);
    }

    /**
     * None of the imports from here down to VelocityHelperService is passed to a task in this
     * class; they are only exposed for injection by type.
     */
    @Bean
    public EventPublisher eventPublisher() {
        return importOsgiService(EventPublisher.class);
    }

    @Bean
    public HttpContext httpContext() {
        return importOsgiService(HttpContext.class);
    }

    @Bean
    public CrowdService crowdService() {
        return importOsgiService(CrowdService.class);
    }

    @Bean
    public CrowdDirectoryService crowdDirectoryService() {
        return importOsgiService(CrowdDirectoryService.class);
    }

    @Bean
    public ClusterLockService clusterLockService() {
        return importOsgiService( ClusterLockService.class );
    }

    @Bean
    public TransactionTemplate transactionTemplate() {
        // The transaction template lets an injected component run work inside a host transaction.
        return importOsgiService(TransactionTemplate.class);
    }

    @Bean
    public MultiQueueTaskManager multiQueueTaskManager() {
        return importOsgiService(MultiQueueTaskManager.class);
    }

    @Bean
    public SettingsManager settingsManager() {
        return importOsgiService(SettingsManager.class);
    }

    @Bean
    public MailServerManager mailServerManager() {
        return importOsgiService(MailServerManager.class);
    }

    @Bean
    public FormatSettingsManager formatSettingsManager() {
        return importOsgiService(FormatSettingsManager.class);
    }

    @Bean
    public VelocityHelperService velocityHelperService() {
        return importOsgiService(VelocityHelperService.class);
    }

    @Bean
    public TranslationUpragdeTask translationUpragdeTask(LanguageManager languageManager,
                                                         PasswordPolicyPropertiesService passwordPolicyPropertiesService,
                                                         LocaleManager localeManager) {
        // The translation task receives the property service and both language managers.
        // PasswordPolicyPropertiesService is injected by Spring and is not defined in this class.
        return new TranslationUpragdeTask(languageManager, passwordPolicyPropertiesService, localeManager);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportTranslationUpragdeTask(TranslationUpragdeTask translationUpragdeTask){
        // Registers the task object as an OSGi service under PluginUpgradeTask, the type that SAL
        // looks for when it collects upgrade tasks. The returned FactoryBean yields the
        // ServiceRegistration.
        return exportOsgiService(translationUpragdeTask, ExportOptions.as(PluginUpgradeTask.class));
    }

    @Bean
    public MoveProperitiesToAO moveProperitiesToAO(PluginSettingsFactory pluginSettingsFactory,
                                                   PluginConfigurationService pluginConfigurationService,
                                                   PasswordPolicyPropertiesService passwordPolicyPropertiesService) {
        // This task takes the plugin settings factory as well as both configuration services.
        return new MoveProperitiesToAO(pluginSettingsFactory, pluginConfigurationService, passwordPolicyPropertiesService);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportMoveProperitiesToAO(MoveProperitiesToAO moveProperitiesToAO){
        // Same export pattern: without this bean, the task object would exist but would never be
        // offered as an upgrade task.
        return exportOsgiService(moveProperitiesToAO, ExportOptions.as(PluginUpgradeTask.class));
    }

    @Bean
    public LockingAfterFailedLoginAttemptsSetter lockingAfterFailedLoginAttemptsSetter(PluginConfigurationService pluginConfigurationService,
                                                                                       PasswordPolicyPropertiesService passwordPolicyPropertiesService) {
        // Built from the same two configuration services as the next task, but as a separate bean
        // with its own export.
        return new LockingAfterFailedLoginAttemptsSetter(pluginConfigurationService, passwordPolicyPropertiesService);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportLockingAfterFailedLoginAttemptsSetter(LockingAfterFailedLoginAttemptsSetter lockingAfterFailedLoginAttemptsSetter){
        return exportOsgiService(lockingAfterFailedLoginAttemptsSetter, ExportOptions.as(PluginUpgradeTask.class));
    }

    @Bean
    public LockingSettingsSetter lockingSettingsSetter(PluginConfigurationService pluginConfigurationService,
                                                       PasswordPolicyPropertiesService passwordPolicyPropertiesService) {
        return new LockingSettingsSetter(pluginConfigurationService, passwordPolicyPropertiesService);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportLockingSettingsSetter(LockingSettingsSetter lockingSettingsSetter){
        // Exported under PluginUpgradeTask like the other tasks.
        return exportOsgiService(lockingSettingsSetter, ExportOptions.as(PluginUpgradeTask.class));
    }

    @Bean
    public UserExpirationPasswordPolicySetter userExpirationPasswordPolicySetter(UserAccessor userAccessor) {
        // Only the user accessor is needed here.
        return new UserExpirationPasswordPolicySetter(userAccessor);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportUserExpirationPasswordPolicySetter(UserExpirationPasswordPolicySetter userExpirationPasswordPolicySetter){
        return exportOsgiService(userExpirationPasswordPolicySetter, ExportOptions.as(PluginUpgradeTask.class));
    }

    @Bean
    public UserPropertiesMigrationUpgradeTask userPropertiesMigrationUpgradeTask(UserAccessor userAccessor) {
        // This task also depends only on the user accessor.
        return new UserPropertiesMigrationUpgradeTask(userAccessor);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportUserPropertiesMigrationUpgradeTask(UserPropertiesMigrationUpgradeTask userPropertiesMigrationUpgradeTask) {
        // Last export. Any new upgrade task needs both a construction bean and an export bean like
        // these.
        return exportOsgiService(userPropertiesMigrationUpgradeTask, ExportOptions.as(PluginUpgradeTask.class));
    }

}
