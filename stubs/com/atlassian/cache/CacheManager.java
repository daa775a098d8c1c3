// Stand-in for Confluence: the cache manager; each cache is a map that loads misses through its loader.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    private static final class MapCache<K, V> implements Cache<K, V> {
        private final Map<K, V> values = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        MapCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            V value = values.get(key);
            if (value == null && loader != null) {
                value = loader.load(key);
                if (value != null) {
                    values.put(key, value);
                }
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            values.put(key, value);
        }

        @Override
        public void remove(K key) {
            values.remove(key);
        }

        @Override
        public void removeAll() {
            values.clear();
        }
    }

    /**
     * The settings are ignored in this stub, so entries never expire after access, unlike
     * Atlassian Cache, which honours expireAfterAccess. A repeated name keeps its first loader.
     */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MapCache<>(loader));
    }
}
