// Stand-in for Confluence: the user as atlassian-user sees it.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
