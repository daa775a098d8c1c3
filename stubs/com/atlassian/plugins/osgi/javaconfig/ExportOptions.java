// Stand-in for Confluence: how a bean is exported as an OSGi service (under which type).
package com.atlassian.plugins.osgi.javaconfig;

public final class ExportOptions {
    private final Class<?> type;

    private ExportOptions(Class<?> type) {
        this.type = type;
    }

    public static ExportOptions as(Class<?> type) {
        return new ExportOptions(type);
    }

    public Class<?> getType() {
        return type;
    }
}
