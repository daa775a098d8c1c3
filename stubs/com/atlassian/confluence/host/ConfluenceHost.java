// Stand-in for Confluence: the host program that loads the add-on and serves it on localhost.
package com.atlassian.confluence.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.Language;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserVerificationTokenManager;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.spring.container.ContainerContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.ws.rs.Path;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.RawEntity;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/** Seeds the stand-ins, builds the add-on's Spring context, runs its upgrade tasks and serves it with Jetty. */
public class ConfluenceHost {

    /**
     * Each start() gets a new numbered in-memory H2 database, so nothing stored through Active
     * Objects survives a restart or is shared between hosts in one JVM, unlike the product's
     * persistent database.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final int port;
    private final java.nio.file.Path outbox;

    private final UserAccessor userAccessor = new UserAccessor();
    private final PermissionManager permissionManager = new PermissionManager();
    private final UserManager userManager = new UserManager(userAccessor, permissionManager);
    private final LoginManager loginManager = new LoginManager();
    private final PluginLicenseManager licenseManager = new PluginLicenseManager();
    private final CacheManager cacheManager = new CacheManager();
    private final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
    private final LanguageManager languageManager = new LanguageManager(List.of(
            new Language(Locale.UK), new Language(Locale.GERMANY), new Language(Locale.FRANCE)));
    private final LocaleManager localeManager = new LocaleManager(Locale.UK);
    private final EventPublisher eventPublisher = new EventPublisher() {};
    private final HttpContext httpContext = new HttpContext();
    private final CrowdService crowdService = new CrowdService(userAccessor);
    private final CrowdDirectoryService crowdDirectoryService = new CrowdDirectoryService();
    private final ClusterLockService clusterLockService = new ClusterLockService() {};
    private final TransactionTemplate transactionTemplate = new TransactionTemplate() {};
    private final MultiQueueTaskManager multiQueueTaskManager = new MultiQueueTaskManager();
    private final SettingsManager settingsManager;
    private final MailServerManager mailServerManager;
    private final FormatSettingsManager formatSettingsManager = new FormatSettingsManager();
    private final VelocityHelperService velocityHelperService = new VelocityHelperService();
    private final UserVerificationTokenManager tokenManager = new UserVerificationTokenManager();
    private final BootstrapManager bootstrapManager = new BootstrapManager("");

    private String jdbcUrl;
    private GenericApplicationContext parentContext;
    private ClassPathXmlApplicationContext pluginContext;
    private Server server;
    private ScheduledExecutorService executor;
    private final List<JobRunner> jobRunners = new ArrayList<>();

    public ConfluenceHost(int port, java.nio.file.Path outbox) {
        this.port = port != 0 ? port : freePort();
        this.outbox = outbox;
        this.settingsManager = new SettingsManager(new Settings(getBaseUrl()));
        this.mailServerManager = new MailServerManager(new SMTPMailServer("confluence@localhost", outbox));
        seed();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("confluence.port", 8090);
        java.nio.file.Path outbox = java.nio.file.Path.of(System.getProperty("confluence.outbox", "target/outbox"));
        ConfluenceHost host = new ConfluenceHost(port, outbox);
        host.start();
        host.server.join();
    }

    public UserAccessor getUserAccessor() { return userAccessor; }

    public PluginSettingsFactory getPluginSettingsFactory() { return pluginSettingsFactory; }

    public PluginLicenseManager getLicenseManager() { return licenseManager; }

    public LoginManager getLoginManager() { return loginManager; }

    public UserVerificationTokenManager getTokenManager() { return tokenManager; }

    MailServerManager getMailServerManager() { return mailServerManager; }

    SettingsManager getSettingsManager() { return settingsManager; }

    public int getPort() { return port; }

    public String getBaseUrl() { return "http://localhost:" + port; }

    public <T> T getBean(Class<T> type) { return pluginContext.getBean(type); }

    /**
     * Seeds directories and users from /seed-users.txt (lines
     * name|Full Name|email|password|groups|internal or external|sysadmin, confadmin or user|locale).
     */
    public void seed() {
        if (crowdDirectoryService.findDirectoryById(1) == null) {
            crowdDirectoryService.addDirectory(new Directory(1, "Confluence Internal Directory", DirectoryType.INTERNAL));
            crowdDirectoryService.addDirectory(new Directory(2, "LDAP", DirectoryType.CONNECTOR));
        }
        try (InputStream in = ConfluenceHost.class.getResourceAsStream("/seed-users.txt")) {
            if (in == null) {
                throw new IllegalStateException("seed-users.txt not on the classpath");
            }
            for (String line : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList()) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                ConfluenceUserImpl user = new ConfluenceUserImpl(f[0], f[1], f[2], f[3]);
                user.setDirectoryId("external".equals(f[5]) ? 2 : 1);
                user.setSystemAdmin("sysadmin".equals(f[6]));
                user.setConfluenceAdmin("confadmin".equals(f[6]));
                if (f.length > 7 && !f[7].isBlank()) {
                    user.setLocale(Locale.forLanguageTag(f[7].trim().replace('_', '-')));
                }
                userAccessor.addUser(user);
                for (String group : f[4].split(",")) {
                    if (!group.isBlank()) {
                        userAccessor.addMembership(f[0], group.trim());
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() throws Exception {
        OsgiServices.reset();
        ContainerManager.reset();
        PluginDescriptor descriptor = PluginDescriptor.read();

        // 1. the stand-ins as OSGi services, container components and parent Spring beans
        jdbcUrl = "jdbc:h2:mem:confluence-" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
        // The table prefix is fixed here, whereas the product derives each plugin's AO_ prefix
        // from its plugin key.
        ActiveObjects activeObjects = ActiveObjects.overH2(jdbcUrl, "AO_4F9A1B");
        activeObjects.migrate(entityClasses(descriptor.aoEntities));

        parentContext = new GenericApplicationContext();
        ConfigurableListableBeanFactory beans = parentContext.getBeanFactory();
        provide(beans, "salUserManager", UserManager.class, userManager);
        provide(beans, "loginManager", LoginManager.class, loginManager);
        provide(beans, "pluginLicenseManager", PluginLicenseManager.class, licenseManager);
        provide(beans, "activeObjects", ActiveObjects.class, activeObjects);
        provide(beans, "cacheManager", CacheManager.class, cacheManager);
        provide(beans, "pluginSettingsFactory", PluginSettingsFactory.class, pluginSettingsFactory);
        provide(beans, "userAccessor", UserAccessor.class, userAccessor);
        provide(beans, "permissionManager", PermissionManager.class, permissionManager);
        provide(beans, "languageManager", LanguageManager.class, languageManager);
        provide(beans, "localeManager", LocaleManager.class, localeManager);
        provide(beans, "eventPublisher", EventPublisher.class, eventPublisher);
        provide(beans, "httpContext", HttpContext.class, httpContext);
        provide(beans, "crowdService", CrowdService.class, crowdService);
        provide(beans, "crowdDirectoryService", CrowdDirectoryService.class, crowdDirectoryService);
        provide(beans, "clusterLockService", ClusterLockService.class, clusterLockService);
        provide(beans, "transactionTemplate", TransactionTemplate.class, transactionTemplate);
        provide(beans, "multiQueueTaskManager", MultiQueueTaskManager.class, multiQueueTaskManager);
        provide(beans, "settingsManager", SettingsManager.class, settingsManager);
        provide(beans, "mailServerManager", MailServerManager.class, mailServerManager);
        provide(beans, "formatSettingsManager", FormatSettingsManager.class, formatSettingsManager);
        provide(beans, "velocityHelperService", VelocityHelperService.class, velocityHelperService);
        beans.registerSingleton("bootstrapManager", bootstrapManager);
        beans.registerSingleton("userVerificationTokenManager", tokenManager);
        ContainerContext container = ContainerManager.getInstance().getContainerContext();
        container.put("userAccessor", userAccessor);
        container.put("mailServerManager", mailServerManager);
        container.put("userVerificationTokenManager", tokenManager);
        parentContext.refresh();

        // 2. the add-on's own context
        pluginContext = new ClassPathXmlApplicationContext(new String[]{"META-INF/spring/plugin-context.xml"}, parentContext);

        // 3. its upgrade tasks, in build-number order
        List<PluginUpgradeTask> tasks = new ArrayList<>(OsgiServices.exported(PluginUpgradeTask.class));
        // Every exported task runs on every start, in build-number order. SAL runs only the tasks
        // whose build number is above the one stored for the plugin, and then stores the new
        // highest number.
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            Collection<Message> messages = task.doUpgrade();
            System.out.println("Upgrade task " + task.getBuildNumber() + ": " + task.getShortDescription());
            if (messages != null) {
                messages.forEach(m -> System.out.println("  " + m.getKey()));
            }
        }

        // 4. Jetty: login filter, the add-on's filter, REST, actions, the host's own pages
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(new FilterHolder(new LoginFilter(userAccessor, loginManager, permissionManager, descriptor)), "/*", request);
        for (PluginDescriptor.FilterDef def : descriptor.filters) {
            Filter filter = (Filter) pluginContext.getAutowireCapableBeanFactory().createBean(Class.forName(def.className()));
            FilterHolder holder = new FilterHolder(filter);
            def.urlPatterns().forEach(pattern -> context.addFilter(holder, pattern, request));
        }
        for (PluginDescriptor.RestDef rest : descriptor.rests) {
            ResourceConfig config = new ResourceConfig().register(JacksonFeature.class).register(new LoginFilter.RestAccess());
            for (Object bean : pluginContext.getBeansWithAnnotation(Path.class).values()) {
                String pkg = AopUtils.getTargetClass(bean).getPackageName();
                if (rest.packages().stream().anyMatch(p -> pkg.equals(p) || pkg.startsWith(p + "."))) {
                    config.register(bean);
                }
            }
            ServletHolder holder = new ServletHolder(new ServletContainer(config));
            holder.setInitOrder(1);
            context.addServlet(holder, "/rest" + rest.path() + "/" + rest.version() + "/*");
        }
        context.addServlet(new ServletHolder(new ActionServlet(pluginContext, descriptor)), "*.action");
        ServletHolder pages = new ServletHolder(new HostPages(this, descriptor));
        for (String path : HostPages.PATHS) {
            context.addServlet(pages, path);
        }
        context.addServlet(pages, "/");

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        server.start();

        // 5. the scheduled jobs
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "confluence-jobs");
            thread.setDaemon(true);
            return thread;
        });
        jobRunners.clear();
        // Jobs run on one daemon thread in this process at a fixed rate, the first run after one
        // full interval. The atlassian-scheduler stores job schedules and can limit a run to one
        // node of a cluster.
        for (PluginDescriptor.JobDef job : descriptor.jobs) {
            JobRunner runner = pluginContext.getBean(job.key(), JobRunner.class);
            jobRunners.add(runner);
            executor.scheduleAtFixedRate(() -> runJob(runner), job.repeatInterval(), job.repeatInterval(), TimeUnit.MILLISECONDS);
        }

        System.out.println("Confluence stand-in serving the add-on at " + getBaseUrl() + "/login.action");
        System.out.println("Mail outbox: " + outbox.toAbsolutePath());
    }

    /** Runs every job-config JobRunner now, once. */
    public void runJobs() throws Exception {
        for (JobRunner runner : jobRunners) {
            report(runner.runJob(new JobRunnerRequest() {}));
        }
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        if (pluginContext != null) {
            pluginContext.close();
        }
        if (parentContext != null) {
            parentContext.close();
        }
        if (jdbcUrl != null) {
            try (Connection connection = DriverManager.getConnection(jdbcUrl)) {
                connection.createStatement().execute("SHUTDOWN");
            }
        }
    }

    private void runJob(JobRunner runner) {
        try {
            report(runner.runJob(new JobRunnerRequest() {}));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void report(JobRunnerResponse response) {
        if (response != null && !response.isSuccess()) {
            System.err.println("Job failed: " + response.getMessage());
        }
    }

    private static <T> void provide(ConfigurableListableBeanFactory beans, String name, Class<T> type, T instance) {
        OsgiServices.register(type, instance);
        beans.registerSingleton(name, instance);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>>[] entityClasses(List<String> names) throws ClassNotFoundException {
        Class<?>[] classes = new Class<?>[names.size()];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = Class.forName(names.get(i));
        }
        return (Class<? extends RawEntity<?>>[]) classes;
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
