// Stand-in for Confluence: the cluster lock service (only imported as a bean).
package com.atlassian.beehive;

public interface ClusterLockService {
}
