/*
 * Tells whether a user sits in an internal directory and whether any other kind of directory
 * exists.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.user.User;

public interface UserDirectoryService {

    boolean isUserInInternalDirectory(User user);

    boolean isExternalDefined();
}
