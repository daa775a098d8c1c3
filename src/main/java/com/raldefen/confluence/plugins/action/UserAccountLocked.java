/*
 * Shows the configurable "account locked" page: doDefault copies the page content from the plugin
 * configuration into a field and returns "view", and the view reads it back through getPageConent.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import java.util.Map;

public class UserAccountLocked extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private PluginConfigurationService pluginConfigurationService;
    /**
     * Null until doDefault runs, since only doDefault assigns it.
     */
    private String pageConent;

    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        pageConent = pluginConfigurationService.getConfiguration().getUserAccountLockedPageConent();
        return "view";
    }

    public String getPageConent() {
        return pageConent;
    }

    public Map getErrors() {
        return getFieldErrors();
    }

    public void setPluginConfigurationService(PluginConfigurationService pluginConfigurationService) {
        this.pluginConfigurationService = pluginConfigurationService;
    }

}
