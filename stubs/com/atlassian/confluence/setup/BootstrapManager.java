// Stand-in for Confluence: where the web application is mounted.
package com.atlassian.confluence.setup;

public class BootstrapManager {
    private final String contextPath;

    public BootstrapManager(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getWebAppContextPath() {
        return contextPath;
    }
}
