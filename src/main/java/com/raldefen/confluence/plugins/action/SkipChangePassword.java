/*
 * Lets a system administrator dismiss a forced password change when the plugin configuration
 * allows it. execute sends callers with no session user to the login result. For an allowed admin
 * it sets the last-password-changed preference to the current time and removes the
 * expired-password attribute from the session, which the password policy filter names. Every other
 * logged-in user gets "success" with nothing changed. The two services arrive through the
 * constructor, while httpContext is set by setter.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.raldefen.confluence.plugins.filter.PasswordPolicyFilter;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Map;

public class SkipChangePassword extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;

    private PluginConfigurationService pluginConfigurationService;
    private PermissionManager permissionManager;
    private HttpContext httpContext;

    public SkipChangePassword(PluginConfigurationService pluginConfigurationService, PermissionManager permissionManager) {
        this.pluginConfigurationService = pluginConfigurationService;
        this.permissionManager = permissionManager;
    }

    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        ConfluenceUser loggedInUser = getAuthenticatedUser();
        if (loggedInUser == null) {
            // This is a result name, not a URL, so it must match a result mapped for this action.
            return "login.action";
        }
        // Both conditions are required; a non-admin or a disallowed admin falls through to
        // "success" unchanged.
        if (this.isSystemAdmin(loggedInUser) && isAdminAllowedToSkipPasswordChange()) {
            UserAccessor userAccessor = (UserAccessor) ContainerManager.getInstance().getContainerContext().getComponent("userAccessor");

            // The date is stored as epoch milliseconds from new Date().getTime().
            userAccessor.getUserPreferences(loggedInUser).setLong(
                    UserPasswordPolicy.LAST_PASSWORD_CHANGED_DATE, new Date().getTime());

            // This needs httpContext to have been set; the session attribute is removed only after
            // the new date has been written.
            HttpServletRequest request = this.httpContext.getActiveRequest();
            request.getSession().removeAttribute(
                    PasswordPolicyFilter.USER_PASSWORD_EXPIRED_ATTRIBUTE);
        }
        return "success";
    }

    public void setHttpContext(HttpContext httpContext) {
        this.httpContext = httpContext;
    }

    private boolean isSystemAdmin(ConfluenceUser user) {
        return this.permissionManager.isSystemAdministrator(user);
    }

    private boolean isAdminAllowedToSkipPasswordChange() {
        PluginConfiguration configuration = this.pluginConfigurationService.getConfiguration();
        return configuration.getAdminCanSkipPasswordChange();
    }

    public Map getErrors() {
        return getFieldErrors();
    }

    public String getContextPath() {
        return this.httpContext.getActiveRequest().getContextPath();
    }

}
