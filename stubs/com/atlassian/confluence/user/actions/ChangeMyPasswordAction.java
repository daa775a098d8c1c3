// Stand-in for Confluence: the action where users change their own password.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;

public class ChangeMyPasswordAction extends ConfluenceActionSupport {

    private String currentPassword;
    private String newPassword;
    private String newPasswordConfirmation;

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }

    public ConfluenceUser getUser() {
        return getAuthenticatedUser();
    }

    public String getUsername() {
        ConfluenceUser user = getUser();
        return user == null ? null : user.getName();
    }

    @Override
    public String execute() throws Exception {
        ConfluenceUser user = getUser();
        if (user == null || !userAccessor.authenticate(user.getName(), currentPassword)) {
            addFieldError("currentPassword", "The current password is not correct.");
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
