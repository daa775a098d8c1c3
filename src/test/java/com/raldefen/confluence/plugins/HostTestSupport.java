/*
 * Gives each test its own running host with the add-on, plus a small HTTP client to talk to it.
 * Before each test the host is built, given the chance to receive older data through beforeStart,
 * and then started; after the test it is stopped. Tests change settings through configure, read
 * users and their preferences directly from the host, and send requests through Client objects,
 * each of which keeps its own cookies.
 */
package com.raldefen.confluence.plugins;

import com.atlassian.confluence.host.ConfluenceHost;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserPreferences;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Starts the stand-in host with the add-on for each test and talks to it over HTTP, as a browser or curl would. */
public abstract class HostTestSupport {

    protected ConfluenceHost host;
    protected Path outbox;

    @BeforeEach
    void startHost() throws Exception {
        // A new temporary directory per test is handed to the host.
        outbox = Files.createTempDirectory("outbox");
        host = new ConfluenceHost(0, outbox);
        // Runs between building and starting the host, so a subclass can seed data before start.
        beforeStart();
        host.start();
    }

    /** Data of an older installation, set before the upgrade tasks run. */
    protected void beforeStart() {
    }

    @AfterEach
    void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Reads the current settings, applies the change and saves, so successive calls add up instead
     * of starting again from the values of a fresh install.
     */
    protected void configure(Consumer<PluginConfiguration> change) {
        PluginConfigurationService service = host.getBean(PluginConfigurationService.class);
        PluginConfiguration configuration = service.getConfiguration();
        change.accept(configuration);
        service.saveConfiguration(configuration);
    }

    protected void minimumEightWithADigitAndThreeRemembered() {
        configure(c -> {
            c.setEnabled(true);
            c.setMinPasswordLength(8);
            c.setNumberOfCharacteristics(1);
            c.setDigitCharacterRule(1);
            c.setPasswordsRemebmeredInHistory(3);
        });
    }

    protected ConfluenceUser user(String name) {
        return host.getUserAccessor().getUserByName(name);
    }

    protected UserPreferences preferences(String name) {
        return host.getUserAccessor().getUserPreferences(user(name));
    }

    protected Client as(String username, String password) {
        return new Client(username, password);
    }

    protected Client anonymous() {
        return new Client(null, null);
    }

    /**
     * Takes names and values in pairs, and only the values are URL-encoded; an odd count throws on
     * the missing value. form("a", "x y", "b", "1") gives a=x+y&b=1.
     */
    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /** One browser: its own session cookie, HTTP Basic when it has a user, redirects not followed. */
    public class Client {
        /**
         * Each Client has its own CookieManager, so every as() call starts a new session. The
         * default HttpClient does not follow redirects, which lets tests read the 302 status and
         * the Location header.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        private final String authorization;

        Client(String username, String password) {
            // Basic credentials go on every request; anonymous clients send none.
            authorization = username == null ? null
                    : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        public HttpResponse<String> get(String path) throws Exception {
            return send(request(path).GET());
        }

        public HttpResponse<String> post(String path, String contentType, String body) throws Exception {
            return send(request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        public HttpResponse<String> postForm(String path, String... namesAndValues) throws Exception {
            return post(path, "application/x-www-form-urlencoded", form(namesAndValues));
        }

        public HttpResponse<String> postJson(String path, String json) throws Exception {
            return post(path, "application/json", json);
        }

        private HttpRequest.Builder request(String path) {
            // The path is appended to the host's base URL and may carry a query string.
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
            return authorization == null ? builder : builder.header("Authorization", authorization);
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
