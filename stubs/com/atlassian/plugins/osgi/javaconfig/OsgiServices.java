// Stand-in for Confluence: the OSGi service registry between the host and the add-on.
package com.atlassian.plugins.osgi.javaconfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

public final class OsgiServices {
    private static final Map<Class<?>, Object> imports = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Object>> exports = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    /**
     * The library returns a proxy that finds the service in OSGi when it is used, whereas this
     * stub looks it up at once and throws if nothing was registered.
     */
    public static <T> T importOsgiService(Class<T> type) {
        Object instance = imports.get(type);
        if (instance == null) {
            throw new IllegalStateException("No OSGi service registered for " + type.getName());
        }
        return type.cast(instance);
    }

    public static <T> void register(Class<T> type, T instance) {
        imports.put(type, type.cast(instance));
    }

    public static FactoryBean<ServiceRegistration> exportOsgiService(Object bean, ExportOptions options) {
        Class<?> type = options.getType();
        if (!type.isInstance(bean)) {
            throw new IllegalArgumentException(bean + " is not a " + type.getName());
        }
        List<Object> beans = exports.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        beans.add(bean);
        ServiceRegistration registration = (ServiceRegistration) Proxy.newProxyInstance(
                OsgiServices.class.getClassLoader(), new Class<?>[]{ServiceRegistration.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "unregister" -> {
                        beans.removeIf(b -> b == bean);
                        yield null;
                    }
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "toString" -> "ServiceRegistration[" + type.getName() + ": " + bean + "]";
                    // Every other ServiceRegistration method, such as getReference or
                    // setProperties, does nothing and returns null here.
                    default -> null;
                });
        return new FactoryBean<>() {
            @Override
            public ServiceRegistration getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }

    public static <T> List<T> exported(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object bean : exports.getOrDefault(type, List.of())) {
            result.add(type.cast(bean));
        }
        return result;
    }

    public static void reset() {
        imports.clear();
        exports.clear();
    }
}
