/*
 * Contract for keeping a user's password history, counting its rows and checking whether a
 * password was used before.
 */
package com.raldefen.confluence.plugins.ao;

public interface UserPasswordHistoryDAO {

    void save(String username, String password, int passwordsRemebmeredInHistory);

    int count(String userName);

    boolean passwordInHistory(String username, String password);

    boolean hasPreviousPasswords(String username);
}
