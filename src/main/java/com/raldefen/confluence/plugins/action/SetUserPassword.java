/*
 * Sets a user's password through the platform's set-password action, adding a policy check and
 * recording each successful change in the password history. A POST runs validate first: both
 * fields are required, they must match, and then the policy rules apply. doSet then delegates to
 * the parent and saves the password to history only when the parent returns SUCCESS. The setters
 * mirror each value into the parent's new-password fields.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.SetUserPasswordAction;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import java.util.List;
import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class SetUserPassword extends SetUserPasswordAction {

    private static final long serialVersionUID = 1L;
    private String password;
    private String confirm;
    private PasswordPolicyService passwordPolicyService;

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        return super.execute();
    }

    @Override
    @PermittedMethods({HttpMethod.POST})
    public String doSet() throws Exception {
        String result = super.doSet();
        if (SUCCESS.equals(result)) {
            // History is written only after the parent reports SUCCESS, so failed attempts are not
            // recorded.
            passwordPolicyService.savePasswordToHistory(getUsername(), password);
        }
        return result;
    }

    @PermittedMethods({HttpMethod.POST})
    public void validate() {
        boolean isError = false;
        if (password == null || password.equals("")) {
            addFieldError("password",  "You must enter a value as your new password.");
            isError = true;
        }

        if (confirm == null || confirm.equals("")) {
            addFieldError("confirm",  "You must enter a value as your new password.");
            isError = true;
        }

        if (!isError) {
            // The match is checked before the policy, so a mismatched pair gets only the confirm
            // error.
            if (!password.equals(confirm)) {
                addFieldError("confirm",  "The new entered password and the confirmed one do not match.");
                isError = true;
            } else {
                // The single-argument overload is used here, with no username, unlike the reset
                // form.
                List<String> messages = passwordPolicyService.validatePassword(password);
                if (!messages.isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String message : messages) {
                        // Every message gets a trailing "<br />", e.g. ["too short"] becomes "too
                        // short<br />".
                        stringBuilder.append(message + "<br />");
                    }
                    addFieldError("password",
                            stringBuilder.toString());
                    isError = true;
                }
            }
        }
    }

    public String getPassword() { return this.password; }

    @StrutsParameter
    public void setPassword(String password)
    {
        setNewPassword(password);
        this.password = password;
    }

    @StrutsParameter
    public void setConfirm(String confirm)
    {
        setNewPasswordConfirmation(confirm);
        this.confirm = confirm;
    }

    public void setPasswordPolicyService(PasswordPolicyService passwordPolicyService) {
        this.passwordPolicyService = passwordPolicyService;
    }

    public User getAtlassianUser() {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");
        // Uses the parent's username field and fetches the user accessor from the container on
        // every call.
        return userAccessor.getUser(this.username);
    }

    public Map getErrors() {
        return getFieldErrors();
    }

}
