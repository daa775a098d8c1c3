/*
 * Admin page action: a GET to execute renders the view and a GET to doInput renders the input
 * form. The views read the lock-after-date policies from the lock service, the current time, and
 * whether an external directory is defined. Both services arrive through setters and must be set
 * before these getters are used.
 */
package com.raldefen.confluence.plugins.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.raldefen.confluence.plugins.service.LockUserAccountService;
import com.raldefen.confluence.plugins.service.UserDirectoryService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ManageUserAccountLockAfterDatePolicyAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private LockUserAccountService lockService;
    private UserDirectoryService userDirectoryService;

    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        return "view";
    }

    public void setLockService(LockUserAccountService lockService) {
        this.lockService = lockService;
    }

    @PermittedMethods({HttpMethod.GET})
    public String doInput() {
        return "input";
    }

    public List<FormattedLockingAfterDateUserPolicy> getAllLockAfterDatePolicies() {
        return lockService.getAllLockAfterDatePolicies();
    }

    public String getCurrentDate() {
        // Uses the same "yyyy/MM/dd HH:mm" pattern as the per-user lock date strings, so both
        // appear in one format on the page.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return dateFormat.format(new Date());
    }

    public boolean getExternalDirectoryDefined() {
        return userDirectoryService.isExternalDefined();
    }

    public void setUserDirectoryService(UserDirectoryService userDirectoryService) {
        this.userDirectoryService = userDirectoryService;
    }

    /**
     * Field errors are exposed under the name errors for the views.
     */
    public Map getErrors() {
        return getFieldErrors();
    }
}
