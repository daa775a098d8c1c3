// Stand-in for Confluence: the configured user directories.
package com.atlassian.crowd.embedded.api;

import java.util.ArrayList;
import java.util.List;

public class CrowdDirectoryService {
    private final List<Directory> directories = new ArrayList<>();

    public synchronized void addDirectory(Directory directory) {
        directories.removeIf(d -> d.getId().equals(directory.getId()));
        directories.add(directory);
    }

    public synchronized List<Directory> findAllDirectories() {
        return new ArrayList<>(directories);
    }

    public synchronized Directory findDirectoryById(long id) {
        return directories.stream().filter(d -> d.getId() == id).findFirst().orElse(null);
    }
}
