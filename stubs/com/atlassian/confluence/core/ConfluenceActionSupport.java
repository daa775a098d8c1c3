// Stand-in for Confluence: the base class of Confluence's Struts actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.HttpContext;

import jakarta.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.struts2.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {

    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("confluence-texts");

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

    // Confluence's own texts stand in confluence-texts.properties; any other text is its key (or the given default).
    @Override
    public String getText(String key) {
        return TEXTS.containsKey(key) ? TEXTS.getString(key) : key;
    }

    @Override
    public String getText(String key, String defaultValue) {
        // Returns the default even for a key that confluence-texts defines, whereas Struts'
        // ActionSupport uses the default only when the key has no text.
        return defaultValue != null ? defaultValue : key;
    }

    @Override
    public String getText(String key, String[] args) {
        return MessageFormat.format(getText(key), (Object[]) args);
    }
}
