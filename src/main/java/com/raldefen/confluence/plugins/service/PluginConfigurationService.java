/*
 * Declares access to the add-on's stored settings and notice translations, the enabled, locking
 * and license checks, the notifier's last run time, and paged listings of users and groups.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.raldefen.confluence.plugins.action.FormattedGroupPasswordExpirationPolicy;
import com.raldefen.confluence.plugins.passpolicy.PluginConfiguration;
import com.raldefen.confluence.plugins.utils.Page;
import com.raldefen.confluence.plugins.utils.PageResponse;

import java.util.Date;

public interface PluginConfigurationService {

    PluginConfiguration getConfiguration();

    void saveConfiguration(PluginConfiguration configuration);

    /** The stored translations of a translated text as JSON, or those of a fresh install. */
    String getTranslationJson(String translationId);

    boolean pluginEnabled();

    boolean isUserAccountLockingEnabled();

    boolean isLicenseValidAndPluginEnabled();

    /**
     * Paired with updateLastPasswordExpirationNotifierExecution, whose stored time is what this
     * method reads back.
     */
    Date getLastPasswordExpirationNotifierExecution();

    void updateLastPasswordExpirationNotifierExecution(Date date);

    PageResponse<ConfluenceUser> getWritableActiveUsersPage(Page page, String searchString);

    PageResponse<FormattedGroupPasswordExpirationPolicy> getGroupsPage(UserAccessor userAccessor, Page page, String searchString);
}
