/*
 * Active Objects entity for the UserPassHistory table, with one row per stored password hash of a
 * user. Preload fetches all columns eagerly, and the username is indexed for per-user queries.
 */
package com.raldefen.confluence.plugins.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("UserPassHistory")
@Preload
public interface UserPasswordHistory extends Entity {

    @Indexed
    @NotNull
    String getUsername();

    void setUsername(String username);

    @NotNull
    Date getInsertDate();

    void setInsertDate(Date insertDate);

    @NotNull
    String getPassword();

    void setPassword(String password);
}
