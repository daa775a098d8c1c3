/*
 * Keeps per-user password history as SHA-512 hashes of the username joined with the password. The
 * newest row by insert date counts as the current password. findPreviousPasswordsHistory returns
 * all the other rows, oldest first, and both the reuse check and hasPreviousPasswords work on that
 * list. save first trims old rows and then inserts the new hash. After saving with a limit N, a
 * user keeps at most N+1 rows: the current one plus N earlier ones.
 */
package com.raldefen.confluence.plugins.ao;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

@Component
public class UserPasswordHistoryDAOImpl implements UserPasswordHistoryDAO {

    private final ActiveObjects ao;
    private final static String USERNAME_FIELD = "USERNAME";
    private final static String PASSWORD_FIELD = "PASSWORD";
    private final static String INSERT_DATE_FIELD = "INSERT_DATE";

    public UserPasswordHistoryDAOImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void save(String username, String password, int passwordsRemebmeredInHistory) {
        if (passwordsRemebmeredInHistory > 0) {
            deletePreviousPasswords(username, passwordsRemebmeredInHistory);
            savePasswordHistory(username, password);
        } else {
            // A limit of zero or less erases the user's whole history and stores nothing new.
            ao.delete(ao.find(UserPasswordHistory.class, Query.select().where(USERNAME_FIELD + " = ?", username)));
        }
    }

    private void savePasswordHistory(String username, String password) {
        DBParam usernameParam = new DBParam(USERNAME_FIELD, username);
        DBParam passwordParam = new DBParam(PASSWORD_FIELD, getPasswordHash(username, password));
        DBParam insertDateParam = new DBParam(INSERT_DATE_FIELD, new Date());

        ao.create(UserPasswordHistory.class, usernameParam, passwordParam, insertDateParam);
    }

    private void deletePreviousPasswords(String username, int passwordsRemebmeredInHistory) {
        int numberOfPasswords = count(username);

        // Example with N=3 and 4 rows: the list holds the 3 oldest rows (indices 0..2). The loop
        // runs only for i=2 and deletes index 0, which leaves 3 rows before the insert. In total,
        // count minus N rows are removed, and they are always the oldest.
        if (numberOfPasswords >= passwordsRemebmeredInHistory) {
            List<UserPasswordHistory> previousPasswordsHistory = findPreviousPasswordsHistory(username);
            for (int i = passwordsRemebmeredInHistory - 1; i < previousPasswordsHistory.size(); ++i) {
                ao.delete(previousPasswordsHistory.get(previousPasswordsHistory.size() - 1 - i));
            }
        }
    }

    @Override
    public int count(String userName) {
        return ao.count(UserPasswordHistory.class, Query.select().where(USERNAME_FIELD + " = ?", userName));
    }

    @Override
    public boolean passwordInHistory(String username, String password) {
        List<UserPasswordHistory> previousPasswordsHistory = findPreviousPasswordsHistory(username);
        final String passwordHash = getPasswordHash(username, password);

        // Only previous rows are compared, so a match with the newest, current row does not count
        // as reuse.
        return previousPasswordsHistory.stream().anyMatch(history -> passwordHash.equals(history.getPassword()));
    }

    @Override
    public boolean hasPreviousPasswords(String username) {
        return findPreviousPasswordsHistory(username).size() > 0;
    }

    private List<UserPasswordHistory> findPreviousPasswordsHistory(String username) {
        int numberOfPasswords = this.count(username);
        // The newest row is treated as the current password. It is left out by limiting an
        // ascending date query to count minus one rows.
        int CURRENT_PASSWORD_COUNT = 1;

        if (numberOfPasswords > CURRENT_PASSWORD_COUNT) {
            int countWithoutCurrentPassword = numberOfPasswords - CURRENT_PASSWORD_COUNT;
            Query query = buildPreviousPasswordsQuery(username, countWithoutCurrentPassword);

            return Arrays.asList(ao.find(UserPasswordHistory.class, query));
        }

        // Zero or one stored row means there are no previous passwords.
        return Collections.emptyList();
    }

    private Query buildPreviousPasswordsQuery(String username, int countWithoutCurrentPassword) {
        return Query.select()
                .where(USERNAME_FIELD + " = ?", username)
                .order(INSERT_DATE_FIELD + " asc")
                .limit(countWithoutCurrentPassword);
    }

    private String getPasswordHash(String username, String password) {
        // The username is part of the hashed text, so the same password gives different hashes for
        // different users.
        return DigestUtils.sha512Hex(username + "_" + password);
    }
}
