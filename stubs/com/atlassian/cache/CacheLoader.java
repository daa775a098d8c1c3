// Stand-in for Confluence: loads a value that a cache misses.
package com.atlassian.cache;

@FunctionalInterface
public interface CacheLoader<K, V> {
    V load(K key);
}
