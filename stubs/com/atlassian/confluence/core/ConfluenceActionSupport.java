// Stand-in for Confluence: the base class of Confluence's Struts actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.HttpContext;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.struts2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {

    protected UserAccessor userAccessor;

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public HttpServletRequest getActiveRequest() {
        return new HttpContext().getActiveRequest();
    }

    public String doDefault() throws Exception {
        return INPUT;
    }

    // No message bundles here: a text is its key (or the given default, or the key with its arguments).
    @Override
    public String getText(String key) {
        return key;
    }

    @Override
    public String getText(String key, String defaultValue) {
        return defaultValue != null ? defaultValue : key;
    }

    @Override
    public String getText(String key, String[] args) {
        return args == null || args.length == 0 ? key : key + " " + String.join(", ", args);
    }
}
