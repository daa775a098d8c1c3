// Stand-in for Confluence: the named components of the container.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map-backed class here; Atlassian's ContainerContext is an interface.
 */
public class ContainerContext {
    private final Map<String, Object> components = new ConcurrentHashMap<>();

    public Object getComponent(Object key) {
        if (key instanceof Class<?> type) {
            return components.values().stream().filter(type::isInstance).findFirst().orElse(null);
        }
        return key == null ? null : components.get(key.toString());
    }

    public void put(String key, Object component) {
        if (component == null) {
            components.remove(key);
        } else {
            components.put(key, component);
        }
    }
}
