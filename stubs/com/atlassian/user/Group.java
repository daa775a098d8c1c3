// Stand-in for Confluence: a user group.
package com.atlassian.user;

public interface Group {
    String getName();
}
