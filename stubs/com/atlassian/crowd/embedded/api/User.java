// Stand-in for Confluence: the user as embedded Crowd sees it.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    long getDirectoryId();
}
