// Stand-in for Confluence: gives the global add-on settings, kept in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings() {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return key == null ? null : values.get(key);
        }

        @Override
        public Object put(String key, Object value) {
            // Keeps any type; SAL rejects values other than String, List, Map or Properties.
            return value == null ? values.remove(key) : values.put(key, value);
        }

        @Override
        public Object remove(String key) {
            return key == null ? null : values.remove(key);
        }
    };

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
