/*
 * Backs the password policy admin page, with every dependency injected through the Lombok
 * constructor into final fields. The GET getters feed the view: configuration rows, group
 * configuration, languages, license state, whether an external user directory exists and whether
 * the plugin is enabled. The view itself is reached through execute, which renders the same
 * "input" result every time. doResetPasswordAge is the one POST step: it changes state through
 * PasswordPolicyService and then renders the page again through execute. The service getters hand
 * the injected objects themselves to the view.
 */
package com.raldefen.confluence.plugins.passpolicy.configuration;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;
import com.raldefen.confluence.plugins.service.UserDirectoryService;
import com.raldefen.confluence.plugins.utils.LicenseUtils;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PasswordPolicyConfigurationAction extends ConfluenceActionSupport {

    private final PasswordPolicyConfigurationService service;

    private final PasswordPolicyService passwordPolicyService;

    private final PluginLicenseManager licenseManager;

    private final UserDirectoryService userDirectoryService;

    private final PluginConfigurationService pluginConfigurationService;

    @PermittedMethods({HttpMethod.GET})
    public List<Map<String, String>> getConfigsAsList() {
        return service.getConfigsAsList();
    }

    @PermittedMethods({HttpMethod.GET})
    public List<Map<String, String>> getGroups() {
        return service.getGroupsConfigAsList();
    }

    @PermittedMethods({HttpMethod.GET})
    public Map<String, String> getLanguageList() {
        return service.getLanguageList();
    }

    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        // Always the "input" result name, so a plain GET and a render after reset both land on the
        // same view.
        return "input";
    }

    @PermittedMethods({HttpMethod.POST})
    public String doResetPasswordAge() throws Exception {
        passwordPolicyService.resetPasswordAge();

        // Reusing execute keeps the result after a reset identical to a plain page load.
        return execute();
    }

    @PermittedMethods({HttpMethod.GET})
    public String getLicenseError() {
        // Whatever checkLicense returns, a message or null, is passed back unchanged; both return
        // paths yield the same value.
        String errorMsg = LicenseUtils.checkLicense(licenseManager);

        if (errorMsg != null)
            return errorMsg;

        return null;
    }

    @PermittedMethods({HttpMethod.GET})
    public boolean getExternalDirectoryDefined() {
        return userDirectoryService.isExternalDefined();
    }

    @PermittedMethods({HttpMethod.GET})
    public boolean getPasswordPolicyEnabled() {
        return pluginConfigurationService.pluginEnabled();
    }

    @PermittedMethods({HttpMethod.GET})
    public PasswordPolicyConfigurationService getService() {
        return service;
    }

    @PermittedMethods({HttpMethod.GET})
    public PasswordPolicyService getPasswordPolicyService() {
        return passwordPolicyService;
    }

    @PermittedMethods({HttpMethod.GET})
    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Exposes the field errors inherited from ConfluenceActionSupport as a raw Map for the view.
     */
    public Map getErrors() {
        return getFieldErrors();
    }
}
