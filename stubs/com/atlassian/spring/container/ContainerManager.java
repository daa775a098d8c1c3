// Stand-in for Confluence: static access to the container's components.
package com.atlassian.spring.container;

public class ContainerManager {
    /**
     * Starts with its own empty context; nothing here connects it to Spring.
     */
    private static volatile ContainerManager instance = new ContainerManager();

    private final ContainerContext containerContext = new ContainerContext();

    public static ContainerManager getInstance() {
        return instance;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    public static Object getComponent(String key) {
        return getInstance().getContainerContext().getComponent(key);
    }

    public static void reset() {
        instance = new ContainerManager();
    }
}
