// Stand-in for Confluence: the administrator's action that sets a user's password.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;

public class SetUserPasswordAction extends ConfluenceActionSupport {

    protected String username;
    private String newPassword;
    private String newPasswordConfirmation;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }

    @Override
    public String execute() throws Exception {
        return INPUT;
    }

    public String doSet() throws Exception {
        ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null) {
            addActionError("No user named " + username + ".");
            return ERROR;
        }
        if (newPassword == null || newPassword.isEmpty() || !newPassword.equals(newPasswordConfirmation)) {
            addFieldError("newPasswordConfirmation", "The new password and its confirmation do not match.");
            return ERROR;
        }
        userAccessor.alterPassword(user, newPassword);
        return SUCCESS;
    }
}
