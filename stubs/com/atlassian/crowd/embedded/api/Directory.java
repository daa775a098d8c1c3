// Stand-in for Confluence: a user directory.
package com.atlassian.crowd.embedded.api;

/**
 * A plain value class here; in Crowd, Directory is an interface.
 */
public class Directory {
    private final long id;
    private final String name;
    private final DirectoryType type;

    public Directory(long id, String name, DirectoryType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DirectoryType getType() {
        return type;
    }
}
