// Stand-in for Confluence: builds cache settings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;
    private boolean local;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder local() {
        this.local = true;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis, local);
    }
}
