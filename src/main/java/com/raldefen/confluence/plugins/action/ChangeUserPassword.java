/*
 * Adds a password policy to the stock change-my-password action. A GET to doDefault shows the
 * form, and on a POST Struts calls validate before execute. validate checks the three fields and
 * the current password, and, when the plugin configuration is enabled, asks the policy service for
 * rule violations. On any error it calls prepareAction so the form shown again has its flags and
 * rule list. prepareAction and execute both read a session attribute set by the policy filter that
 * marks a forced redirect, which hides the menu. After a successful parent execute, the old
 * password goes to history and the service is told of the change.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ChangeMyPasswordAction;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.user.User;
import com.raldefen.confluence.plugins.filter.PasswordPolicyFilter;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.PluginConstants;
import com.raldefen.confluence.plugins.rules.PolicyRule;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;

public class ChangeUserPassword extends ChangeMyPasswordAction {

    private static final long serialVersionUID = 1L;

    private PluginConfigurationService pluginConfigurationService;
    private PasswordPolicyService passwordPolicyService;
    private HttpContext httpContext;

    private BootstrapManager bootstrapManager;
    private PermissionManager permissionManager;

    /**
     * Both stay null until prepareAction sets them, so on a successful POST, which never calls
     * prepareAction, their getters return null.
     */
    private Boolean passwordExpired;
    private Boolean canSkipPasswordChange;

    /** Информация о том, что был произведен редирект на страницу установки нового пароля */
    private Boolean filterRedirectToChangePassword = false;

    /**
     * These copies match what each setter also passes to the parent, so validate and execute here
     * can read the submitted values.
     */
    private String password;
    private String current;
    private String confirm;
    private String destination;
    /**
     * Starts true and turns false only when the filter's session attribute is present and true.
     */
    private Boolean showMenu = true;
    private List<PolicyRule> passwordRules;

    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        // The accessor is fetched from the container by component name; if it finds no user for
        // the logged-in name, the result name login.action is returned instead of input.
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");

        User loggedInUser = userAccessor.getUser(getUser().getName());
        if (loggedInUser == null)
            return "login.action";

        // Fills the flags and rule list that the input view reads.
        prepareAction();
        return "input";
    }

    /**
     * Builds the view state for the form. canSkipPasswordChange needs both conditions, so a system
     * administrator whose configuration disallows skipping gets false, and so does a regular user
     * whose configuration allows it.
     */
    private void prepareAction() {
        ConfluenceUser loggedInUser  = getUser();

        boolean isSystemAdmin = permissionManager.isSystemAdministrator(loggedInUser);
        PluginConfiguration configuration = pluginConfigurationService.getConfiguration();
        canSkipPasswordChange = isSystemAdmin && configuration.getAdminCanSkipPasswordChange();
        passwordExpired = passwordPolicyService.hasUserPasswordExpired(loggedInUser);

        HttpServletRequest request = httpContext.getActiveRequest();
        Object filterRedirectToChangePasswordAttribute = request.getSession().
                getAttribute(PasswordPolicyFilter.USER_PASSWORD_EXPIRED_ATTRIBUTE);

        // With no attribute, filterRedirectToChangePassword stays false and showMenu keeps its
        // value; with true, showMenu becomes false. The cast throws ClassCastException if the
        // attribute holds anything but a Boolean.
        if (filterRedirectToChangePasswordAttribute != null) {
            filterRedirectToChangePassword = (Boolean) filterRedirectToChangePasswordAttribute;
            showMenu = !filterRedirectToChangePassword;
        }

        // The rule help is built from the current configuration for this user's name and shown
        // beside the form.
        passwordRules = passwordPolicyService.getPasswordRulesHelp(configuration, loggedInUser.getName());
    }

    /**
     * Null and the empty string count alike as missing. All three missing fields are reported
     * together before any authentication, so a blank current password never reaches authenticate.
     */
    @PermittedMethods({HttpMethod.POST})
    public void validate() {
        boolean isError = false;

        if(current == null || current.equals("")) {
            addFieldError("current", "You must enter a value as your current password.");
            isError = true;
         }
        if(password == null || password.equals("")) {
            addFieldError("password", "You must enter a value as your new password.");
            isError = true;
        }
        if(confirm == null || confirm.equals("")) {
            addFieldError("confirm", "You must enter a value as your new password.");
            isError = true;
        }
    //проверить аутентификацию
        if (!isError) {
            // The new and confirmation values are compared only after the current password
            // authenticates, so a wrong current password reports only that error.
            if(!userAccessor.authenticate(getUser().getName(), current)) {
                this.addFieldError("current", "Your current password is not correct.");
                isError = true;
            }
            else if(!password.equals(confirm)) {
                addFieldError("confirm", "The new entered password and the confirmed one do not match.");
                isError = true;
            }
            else {
               //проверить введеный пароль на соответствие требованиям
                PluginConfiguration configuration = pluginConfigurationService.getConfiguration();

                // The policy check is skipped when the plugin is disabled or action-level errors
                // already exist.
                if (configuration.getEnabled() && !hasActionErrors()) {
                    UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");
                    ConfluenceUser loggedInUser = userAccessor.getUserByName(getUser().getName());
                    List<String> messages = passwordPolicyService.validatePassword(configuration, password, loggedInUser.getName());

                    if (!messages.isEmpty()) {
                        // All messages go into one password field error, joined by a line break
                        // tag; the messages "a" and "b" become "a<br />b".
                        addFieldError("password", StringUtils.join(messages, "<br />"));
                        isError = true;
                    }
                }
            }
        }

        // View state is rebuilt only on failure, because only then is the form shown again.
        if (isError || hasActionErrors())
            prepareAction();
    }

    @Override
    @PermittedMethods({HttpMethod.POST})
    public String execute() throws Exception {
        // The parent performs the change; any result other than "error" is treated as success
        // below.
        String result = super.execute();

        //set users changed password
        if (!"error".equals(result)) {
            // The session flag is read again so the result view gets the right menu state. The
            // history then receives the old password, the value of current, while the change
            // notice carries the new one.
            UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");
            ConfluenceUser loggedInUser = userAccessor.getUserByName(getUser().getName());

            HttpServletRequest request = httpContext.getActiveRequest();
            Object filterRedirectToChangePasswordAttribute = request.getSession().getAttribute(PasswordPolicyFilter.USER_PASSWORD_EXPIRED_ATTRIBUTE);
            if (filterRedirectToChangePasswordAttribute != null) {
                filterRedirectToChangePassword = (Boolean)filterRedirectToChangePasswordAttribute;
                showMenu = !filterRedirectToChangePassword;
            }

            passwordPolicyService.saveDistinctPasswordToHistory(getUsername(), current);
            passwordPolicyService.userPasswordChanged(loggedInUser, password);
        }

        return result;
    }

    /**
     * True only when the decorator request parameter equals "dialog"; a missing parameter gives
     * false.
     */
    public boolean isDialogDecorator() {
        HttpServletRequest request = httpContext.getActiveRequest();
        return "dialog".equals(request.getParameter("decorator"));
    }

    /**
     * Each of these setters passes the value to the matching parent setter and keeps its own copy
     * for the checks in this class.
     */
    @StrutsParameter
    public void setPassword(String password) {
        setNewPassword(password);
        this.password = password;
    }

    @StrutsParameter
    public void setCurrent(String current) {
        setCurrentPassword(current);
        this.current = current;
    }

    @StrutsParameter
    public void setConfirm(String confirm) {
        setNewPasswordConfirmation(confirm);
        this.confirm = confirm;
    }

    public Boolean getPasswordExpired() {
        return passwordExpired;
    }

    public String getDestination() {
        return destination;
    }

    /**
     * Surrounding whitespace is trimmed, and a blank or all-whitespace destination is stored as
     * null.
     */
    public void setDestination(String destination) {
        this.destination = StringUtils.trimToNull(destination);
    }

    public Boolean getFilterRedirectToChangePassword() {
        return filterRedirectToChangePassword;
    }

    public Boolean getCanSkipPasswordChange() {
        return canSkipPasswordChange;
    }

    public List<PolicyRule> getPasswordRules() {
        return passwordRules;
    }

    public String getImagesResourceKey() {
        return PluginConstants.getImagesResourceKey();
    }

    public String getWebApplicationContextPath() {
        return bootstrapManager.getWebAppContextPath();
    }

    public void setPluginConfigurationService(PluginConfigurationService pluginConfigurationService) {
        this.pluginConfigurationService = pluginConfigurationService;
    }

    public void setPasswordPolicyService(PasswordPolicyService passwordPolicyService) {
        this.passwordPolicyService = passwordPolicyService;
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    public Boolean getShowMenu() {
        return showMenu;
    }

    public void setShowMenu(Boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Field errors are also exposed under the name errors for the views.
     */
    public Map getErrors() {
        return getFieldErrors();
    }

    public String getContextPath() {
        return httpContext.getActiveRequest().getContextPath();
    }
}
