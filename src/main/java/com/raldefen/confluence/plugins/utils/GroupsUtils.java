/*
 * Filters every group by a case-insensitive name match, wraps each one with its expiration-policy
 * flag from PasswordExpirationService, and returns a single page of the results with paging
 * metadata. The whole filtered list is mapped before it is sliced, so the expiration lookup runs
 * for every matching group, not just the groups on the returned page. When the requested offset
 * lies beyond the results, the caller's Page object is changed in place.
 */
package com.raldefen.confluence.plugins.utils;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.raldefen.confluence.plugins.action.FormattedGroupPasswordExpirationPolicy;
import com.raldefen.confluence.plugins.service.PasswordExpirationService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import static java.lang.Math.min;
import static org.apache.commons.lang3.StringUtils.isEmpty;

@Component
@RequiredArgsConstructor
public class GroupsUtils {

  private final PasswordExpirationService passwordExpirationService;

  public PageResponse<FormattedGroupPasswordExpirationPolicy> getGroupPaged(UserAccessor userAccessor, Page page, String searchedGroupName) {

    List<FormattedGroupPasswordExpirationPolicy> groups = userAccessor.getGroupsAsList().stream()
            .filter(group -> filterBySearchedGroupName(group.getName(), searchedGroupName))
            .map(this::mapToFormattedGroupPasswordExpirationPolicy)
            .collect(Collectors.toList());

    // The last index is offset plus page size, so page 2 of size 10 covers indexes 20 up to 30,
    // clipped to the list size.
    List<FormattedGroupPasswordExpirationPolicy> groupsPage = getPagedList(page, groups, getPageLastIndex(page));

    // PageInfo reads the page number after getPagedList may have reset it, so the reported current
    // page matches the slice returned.
    return new PageResponse<>(groupsPage, PageInfo.from(page, groups.size(), "groupPage"));
  }

  private List<FormattedGroupPasswordExpirationPolicy> getPagedList(Page page, List<FormattedGroupPasswordExpirationPolicy> groups, int pageLastIndex) {
    // Offset past the end of the list: fall back to the first page
    if (groups.size() <= page.getOffset()) {
      page.setPageNumber(0);
      return groups.subList(0, min(page.pageSize, groups.size()));
    }
    return groups.subList(page.getOffset(), min(pageLastIndex, groups.size()));
  }

  private FormattedGroupPasswordExpirationPolicy mapToFormattedGroupPasswordExpirationPolicy(Group group) {
    boolean isExpirationEnabled = passwordExpirationService.isExpirationPolicyEnabled(group);
    return new FormattedGroupPasswordExpirationPolicy(group, isExpirationEnabled);
  }

  private int getPageLastIndex(Page page) { return page.getOffset() + page.pageSize; }

  private boolean filterBySearchedGroupName(String groupName, String searchedGroupName) {
    // A null or empty search keeps every group, and lower-casing both sides lets "adm" match
    // "Administrators".
    return isEmpty(searchedGroupName) || groupName.toLowerCase().contains(searchedGroupName.toLowerCase());
  }
}
