/*
 * Backs the admin page that lists password expiry status per user and per group. doDefault loads
 * the plugin configuration and formats the time of the last notifier run. The view then calls the
 * two page getters, which read that configuration, so doDefault or the configuration setter must
 * run first. Each getter turns a one-based page number from the request into a zero-based page of
 * 20; when no search string was bound, it takes one from the raw query string. Each user row pairs
 * a lazily built policy with that user's notifier check.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.passpolicy.UserPasswordPolicy;
import com.raldefen.confluence.plugins.service.PasswordExpirationNotifierChecker;
import com.raldefen.confluence.plugins.service.PasswordExpirationNotifierService;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;
import com.raldefen.confluence.plugins.service.UserDirectoryService;
import com.raldefen.confluence.plugins.utils.Page;
import com.raldefen.confluence.plugins.utils.PageResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.struts2.interceptor.parameter.StrutsParameter;
import org.joda.time.DateTime;

public class UserPasswordPoliciesAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    /**
     * Captures only word characters after "username=", e.g. "a=1&username=jdoe&b=2" yields "jdoe",
     * while "username=j.doe" yields just "j".
     */
    private static final String USERNAME_IN_QUERY = ".*username\\=(\\w+).*";
    private static final String GROUP_IN_QUERY = ".*groupname\\=(\\w+).*";

    @Setter
    private PasswordExpirationNotifierService passwordExpirationNotifierService;
    @Setter
    private PluginConfigurationService pluginConfigurationService;
    @Setter
    private PasswordPolicyService passwordPolicyService;
    @Setter
    private BootstrapManager bootstrapManager;
    @Setter @Getter
    private PluginConfiguration pluginConfiguration;
    @Setter
    private UserDirectoryService userDirectoryService;
    /**
     * Stays "n/a" when the configuration service has no last run date.
     */
    @Getter
    private String lastPasswordExpirationNotifierExecution = "n/a";
    @Setter(onMethod_ = @StrutsParameter) @Getter
    private int page = 1;
    @Setter(onMethod_ = @StrutsParameter) @Getter
    private int groupPage = 1;
    @Setter(onMethod_ = @StrutsParameter) @Getter
    private String searchString;
    @Setter(onMethod_ = @StrutsParameter) @Getter
    private String groupSearchString;

    @PermittedMethods({HttpMethod.GET})
    public String doDefault() throws Exception {
        this.pluginConfiguration = pluginConfigurationService.getConfiguration();
        Date lastPasswordExpirationNotifierExecutionDate = pluginConfigurationService.getLastPasswordExpirationNotifierExecution();
        if (lastPasswordExpirationNotifierExecutionDate != null)
            this.lastPasswordExpirationNotifierExecution = DateFormatUtils.format(lastPasswordExpirationNotifierExecutionDate, "yyyy-MM-dd HH:mm:ss");

        return "view";
    }

    public PageResponse<FormatedUserPasswordPolicy> getUserPasswordPoliciesPage() {
        if (Objects.isNull(searchString)) {
            searchString = getQueryParam(USERNAME_IN_QUERY);
        }
        // page is one-based in the request, so page 1 maps to Page(0, 20) and page 3 to Page(2,
        // 20).
        var writableActiveUsersPage = pluginConfigurationService.getWritableActiveUsersPage(new Page(page - 1, 20), searchString);
        List<FormatedUserPasswordPolicy> userPasswordPolicies = writableActiveUsersPage.getElements().stream()
                .map(user -> {
                    UserPreferences preferences = userAccessor.getUserPreferences(user);
                    // Each user's notifier status is checked against the current time, so the same
                    // page can show different results on later loads.
                    PasswordExpirationNotifierChecker.NotifierData notifierData = passwordExpirationNotifierService.checkNeedRunNotifier(pluginConfiguration, preferences, new DateTime());
                    // pluginConfiguration is null here unless doDefault or the setter ran first.
                    UserPasswordPolicy userPasswordPolicy = this.passwordPolicyService.createLazyUserPasswordPolicy(user, pluginConfiguration);
                    return new FormatedUserPasswordPolicy(userPasswordPolicy, notifierData);
                }).toList();
        return new PageResponse<>(userPasswordPolicies, writableActiveUsersPage.getPage());
    }

    public PageResponse<FormattedGroupPasswordExpirationPolicy> getGroupPasswordPoliciesPage() {
        if(Objects.isNull(groupSearchString)) {
            groupSearchString = getQueryParam(GROUP_IN_QUERY);
       }
        // groupPage follows the same one-based to zero-based mapping as the user list, with 20
        // groups per page.
        Page currentPage = new Page(groupPage - 1, 20);
        PageResponse<FormattedGroupPasswordExpirationPolicy> groupsPage = pluginConfigurationService.getGroupsPage(userAccessor, currentPage, groupSearchString);
        return new PageResponse<>(groupsPage.getElements(), groupsPage.getPage());
    }

    public boolean getExternalDirectoryDefined() {
        return userDirectoryService.isExternalDefined();
    }

    public String getWebApplicationContextPath() {
        return this.bootstrapManager.getWebAppContextPath();
    }

    private String getQueryParam(String queryRegex) {
        HttpServletRequest httpRequest = getActiveRequest();
        // A missing request or query string yields "", which then serves as the search string
        // instead of null.
        if(Objects.isNull(httpRequest) || Objects.isNull(httpRequest.getQueryString())) {
            return "";
        }
        // The pattern is compiled on every call; find searches anywhere in the query string and
        // the first match's captured group is returned.
        Pattern pattern = Pattern.compile(queryRegex);
        Matcher matcher = pattern.matcher(httpRequest.getQueryString());
        if(matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public Map getErrors() {
        // Exposes the field errors under the name getErrors for the view.
        return getFieldErrors();
    }

}
