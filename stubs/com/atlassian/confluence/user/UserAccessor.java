// Stand-in for Confluence: the in-memory user, group and preference store.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class UserAccessor {
    private final Map<String, ConfluenceUserImpl> users = new TreeMap<>();
    private final Map<String, Group> groups = new TreeMap<>();
    private final Map<String, UserPreferences> preferences = new TreeMap<>();

    private record SimpleGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }

    public synchronized void addUser(ConfluenceUserImpl user) {
        users.put(user.getName(), user);
        for (String group : user.getGroups()) {
            groups.putIfAbsent(group, new SimpleGroup(group));
        }
    }

    public synchronized void addGroup(String name) {
        groups.putIfAbsent(name, new SimpleGroup(name));
    }

    public synchronized void addMembership(String username, String groupName) {
        ConfluenceUserImpl user = users.get(username);
        if (user == null) {
            throw new IllegalArgumentException("No such user: " + username);
        }
        addGroup(groupName);
        user.getGroups().add(groupName);
    }

    /**
     * Lookups match the exact case of the name, whereas Confluence treats usernames as
     * case-insensitive.
     */
    public synchronized ConfluenceUser getUser(String name) {
        return name == null ? null : users.get(name);
    }

    public ConfluenceUser getUserByName(String name) {
        return getUser(name);
    }

    public synchronized ConfluenceUser getUserByKey(UserKey key) {
        if (key == null) {
            return null;
        }
        return users.values().stream().filter(u -> key.equals(u.getKey())).findFirst().orElse(null);
    }

    public synchronized boolean exists(String name) {
        return name != null && users.containsKey(name);
    }

    /**
     * Compares against the plain stored string, where Confluence checks credentials through its
     * user directories.
     */
    public synchronized boolean authenticate(String name, String password) {
        ConfluenceUserImpl user = name == null ? null : users.get(name);
        return user != null && password != null && Objects.equals(user.getPassword(), password);
    }

    /**
     * Lists every stored user, without Confluence's check of the permission to use the site.
     */
    public synchronized List<String> getUserNamesWithConfluenceAccess() {
        return new ArrayList<>(users.keySet());
    }

    public synchronized UserPreferences getUserPreferences(User user) {
        if (user == null || user.getName() == null) {
            return null;
        }
        return preferences.computeIfAbsent(user.getName(), n -> new UserPreferences());
    }

    public synchronized List<String> getGroupNames(User user) {
        ConfluenceUserImpl stored = user == null ? null : users.get(user.getName());
        if (stored == null) {
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>(stored.getGroups());
        names.sort(Comparator.naturalOrder());
        return names;
    }

    public synchronized List<Group> getGroupsAsList() {
        return new ArrayList<>(groups.values());
    }

    public synchronized void alterPassword(User user, String newPassword) {
        ConfluenceUserImpl stored = user == null ? null : users.get(user.getName());
        if (stored == null) {
            throw new IllegalArgumentException("No such user: " + (user == null ? null : user.getName()));
        }
        stored.setPassword(newPassword);
    }
}
