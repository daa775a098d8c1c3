// Stand-in for Confluence: the action that sets a new password from an e-mailed reset token.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserVerificationTokenManager;
import com.atlassian.confluence.user.UserVerificationTokenType;
import com.atlassian.spring.container.ContainerManager;

public class ResetUserPasswordAction extends ConfluenceActionSupport {

    private String username;
    private String token;
    private String newPassword;
    private String newPasswordConfirmation;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setNewPasswordConfirmation(String newPasswordConfirmation) {
        this.newPasswordConfirmation = newPasswordConfirmation;
    }

    @Override
    public String doDefault() throws Exception {
        return INPUT;
    }

    /**
     * This stub never checks the token it receives. It sets the password for any existing user
     * name whose new password and confirmation match. Confluence instead rejects a reset whose
     * token is missing, wrong or expired.
     */
    public String doResetPassword() throws Exception {
        ConfluenceUser user = getUserByName(username);
        if (user == null) {
            addActionError("No user named " + username + ".");
            return ERROR;
        }
        if (newPassword == null || newPassword.isEmpty() || !newPassword.equals(newPasswordConfirmation)) {
            addFieldError("newPasswordConfirmation", "The new password and its confirmation do not match.");
            return ERROR;
        }
        userAccessor.alterPassword(user, newPassword);
        UserVerificationTokenManager tokens =
                (UserVerificationTokenManager) ContainerManager.getComponent("userVerificationTokenManager");
        tokens.clearToken(username, UserVerificationTokenType.PASSWORD_RESET);
        tokens.clearToken(username, UserVerificationTokenType.USER_SIGNUP);
        return SUCCESS;
    }

    public ConfluenceUser getUserByName(String name) {
        return userAccessor.getUserByName(name);
    }
}
