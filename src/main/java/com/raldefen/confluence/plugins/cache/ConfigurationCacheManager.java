/*
 * Puts a node-local Atlassian cache of configuration values in front of PassPolicyPropDAO. On a
 * miss, the value is loaded through the DAO. Entries expire five minutes after their last access.
 */
package com.raldefen.confluence.plugins.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.raldefen.confluence.plugins.ao.PassPolicyPropDAO;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationCacheManager implements DisposableBean {

    private static final int CACHE_EXPIRE_IN_MINUTES = 5;
    private static final String CACHE_NAME = ConfigurationCacheManager.class.getName() + ".cache";

    /**
     * Values are Optional so that keys missing from the store are cached as empty, instead of
     * being looked up again on every call.
     */
    private final Cache<String, Optional<String>> cache;
    private final PassPolicyPropDAO dao;

    public ConfigurationCacheManager(CacheManager cacheManager, PassPolicyPropDAO dao) {
        this.dao = dao;
        this.cache = cacheManager.getCache(CACHE_NAME, this::getProperty, getCacheSettings());
    }

    public Optional<String> getPropertyValue(String propertyKey) {
        return cache.get(propertyKey);
    }

    public void savePropertyValue(String propertyKey, String propertyValue) {
        // Changes only the cached entry and writes nothing to the store. The value therefore lasts
        // only until it expires, is removed or the cache is cleared.
        cache.put(propertyKey, Optional.ofNullable(propertyValue));
    }

    public void removePropertyValue(String propertyKey) {
        cache.remove(propertyKey);
    }

    public void clearCache() {
        if (Objects.nonNull(cache)) {
            cache.removeAll();
        }
    }

    @Nonnull
    private Optional<String> getProperty(String key) {
        return Optional.ofNullable(dao.getPropertyValue(key));
    }

    private CacheSettings getCacheSettings() {
        return new CacheSettingsBuilder()
                .expireAfterAccess(CACHE_EXPIRE_IN_MINUTES, TimeUnit.MINUTES)
                .local()
                .build();
    }

    @Override
    public void destroy() {
        // Spring calls this when the bean is destroyed, which empties the cache.
        clearCache();
    }
}
