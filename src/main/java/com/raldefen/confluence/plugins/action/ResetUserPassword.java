/*
 * Serves the token-based password reset form on top of the platform's reset action and adds
 * password policy checks. A GET to doDefault loads the rule help shown beside the form. A POST
 * runs validate; if the framework goes on, execute does the reset through the parent and then
 * passes the new password to the policy service. Each password setter also copies its value into
 * the parent, so both classes see the same input, and any failed validation reloads the rule help
 * so the redisplayed form still lists the rules.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserVerificationTokenManager;
import com.atlassian.confluence.user.UserVerificationTokenType;
import com.atlassian.confluence.user.actions.ResetUserPasswordAction;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.rules.PolicyRule;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

@UnrestrictedAccess
public class ResetUserPassword extends ResetUserPasswordAction {

    private static final long serialVersionUID = 1L;
    private PluginConfigurationService pluginConfigurationService;
    private PasswordPolicyService passwordPolicyService;
    private BootstrapManager bootstrapManager;
    private UserVerificationTokenManager userVerificationTokenManager;
    private HttpContext httpContext;
    private String password;
    private String confirm;
    /**
     * Filled only by prepareAction, so it stays null until doDefault runs or validation fails.
     */
    private List<PolicyRule> passwordRules;

    @Override
    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        prepareAction();
        return super.doDefault();
    }

    @PermittedMethods({HttpMethod.POST})
    public String execute() throws Exception {
        String result = "success";
        try {
            result = doResetPassword();
        } catch (NullPointerException ex) {
            // ignore
        }
        if ("success".equals(result)) {
            // Runs only when doResetPassword returned "success", so the policy service hears of
            // the new password only after the reset step reported success.
            passwordPolicyService.userPasswordChanged(getUsername(), password);
        }
        return result;
    }

    private void prepareAction() {
        // The rule help depends on both the current plugin configuration and the user named in the
        // request.
        passwordRules = passwordPolicyService.getPasswordRulesHelp(pluginConfigurationService.getConfiguration(), getUsername());
    }

    @PermittedMethods({HttpMethod.POST})
    public void validate() {
        boolean isError = false;
        if (password == null || password.equals("")) {
            addFieldError("newpassword",  "You must enter a value as your new password.");
            isError = true;
        }

        if (confirm == null || confirm.equals("")) {
            addFieldError("newPasswordConfirmation",  "You must enter a value as your new password.");
            isError = true;
        }

        if (!isError) {
            // The user's existence is checked before the token, so a missing user gets only the
            // "does not exist" error and the token lookup is skipped.
            if (null == getUserByName(getUsername())) {
                // The username comes from the request and is echoed into the error text, so it is
                // HTML-encoded first.
                addActionError(getText("reset.password.error.user.does.not.exist", new String[]{PlainTextToHtmlConverter.encodeHtmlEntities(getUsername())}));
            } else if (!isValidUserToken()) {
                addActionError(getText("reset.password.error.invalid.token"));
            }

            // Policy rules are checked only when the user and token checks passed, so an unknown
            // user or a bad token reports just that error.
            if (!hasActionErrors()) {
                List<String> messages = passwordPolicyService.validatePassword(password, getUsername());
                if (!messages.isEmpty()) {
                    // Messages are joined with "<br />" between them, e.g. ["too short", "needs a
                    // digit"] gives "too short<br />needs a digit" with no trailing break.
                    addFieldError("newpassword",
                            StringUtils.join(messages, "<br />"));
                    isError = true;
                }

            }
        }

        if (hasActionErrors() || isError) {
            // Reloading the rules here keeps the help list available when the form is shown again
            // with errors.
            prepareAction();
        }
    }

    private boolean isValidUserToken() {
        String userName = getUsername();
        String token = getToken();
        // A token issued for either a password reset or a user signup is accepted; the signup
        // lookup runs only if the reset lookup fails.
        return this.userVerificationTokenManager.hasValidUserToken(userName, UserVerificationTokenType.PASSWORD_RESET, token) || this.userVerificationTokenManager.hasValidUserToken(userName, UserVerificationTokenType.USER_SIGNUP, token);
    }

    @StrutsParameter
    public void setPassword(String password)
    {
        // Keeps the parent's newPassword in step with the local copy that validate and execute
        // read.
        setNewPassword(password);
        this.password = password;
    }

    @StrutsParameter
    public void setConfirm(String confirm)
    {
        setNewPasswordConfirmation(confirm);
        this.confirm = confirm;
    }

    public List<PolicyRule> getPasswordRules() {
        return passwordRules;
    }

    public String getWebApplicationContextPath() {
        return this.bootstrapManager.getWebAppContextPath();
    }

    public void setPluginConfigurationService(PluginConfigurationService pluginConfigurationService) {
        this.pluginConfigurationService = pluginConfigurationService;
    }

    public void setPasswordPolicyService(PasswordPolicyService passwordPolicyService) {
        this.passwordPolicyService = passwordPolicyService;
    }

    public User getLoggedInUser() {
        // Fetches the user accessor from the container on each call and looks up the account named
        // by the request's username, not the session user.
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");
        return userAccessor.getUser(this.getUsername());
    }

    public void setUserVerificationTokenManager(UserVerificationTokenManager userVerificationTokenManager) {
        this.userVerificationTokenManager = userVerificationTokenManager;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    public boolean mustValidateCaptcha() {
        return false;
    }

    public Map getErrors() {
        // Exposes the field errors under the name getErrors for the view.
        return getFieldErrors();
    }

    public String getContextPath() {
        // Reads the context path from whichever request is active when the view calls it.
        return this.httpContext.getActiveRequest().getContextPath();
    }
}
