// Stand-in for Confluence: the in-memory user record.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class ConfluenceUserImpl implements ConfluenceUser, com.atlassian.crowd.embedded.api.User {
    private String name;
    private UserKey key;
    private String fullName;
    private String email;
    private String password;
    private final Set<String> groups = new LinkedHashSet<>();
    private long directoryId;
    private boolean systemAdmin;
    private boolean confluenceAdmin;
    private Locale locale;

    public ConfluenceUserImpl(String name, String fullName, String email, String password) {
        this.name = name;
        // The key here is built from the name, while Confluence assigns user keys separately, so
        // real keys do not follow this pattern.
        this.key = new UserKey("key-" + name);
        this.fullName = fullName;
        this.email = email;
        this.password = password;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UserKey getKey() { return key; }

    @Override
    public String getFullName() { return fullName; }

    @Override
    public String getEmail() { return email; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }

    public Set<String> getGroups() { return groups; }

    @Override
    public long getDirectoryId() { return directoryId; }

    public void setDirectoryId(long directoryId) { this.directoryId = directoryId; }

    public boolean isSystemAdmin() { return systemAdmin; }

    public void setSystemAdmin(boolean systemAdmin) { this.systemAdmin = systemAdmin; }

    public boolean isConfluenceAdmin() { return confluenceAdmin; }

    public void setConfluenceAdmin(boolean confluenceAdmin) { this.confluenceAdmin = confluenceAdmin; }

    public Locale getLocale() { return locale; }

    public void setLocale(Locale locale) { this.locale = locale; }

    @Override
    public String toString() { return name; }
}
