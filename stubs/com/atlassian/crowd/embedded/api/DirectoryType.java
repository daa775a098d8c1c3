// Stand-in for Confluence: kinds of user directory.
package com.atlassian.crowd.embedded.api;

public enum DirectoryType {
    INTERNAL,
    CONNECTOR
}
