// Stand-in for Confluence: how a cache behaves (expiry after access, local to the node).
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterAccessMillis;
    private final boolean local;

    CacheSettings(Long expireAfterAccessMillis, boolean local) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.local = local;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public boolean isLocal() {
        return local;
    }
}
