/*
 * Lists the names of users with Confluence access, filters them by case-insensitive substring, and
 * returns one page as ConfluenceUser objects with paging metadata. It also checks a user's
 * password through SAL's UserManager. Only the names on the returned page are resolved to user
 * objects, so the number of lookups grows with the page size, not with the total matches.
 */
package com.raldefen.confluence.plugins.utils;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import static java.lang.Math.min;
import static org.apache.commons.lang3.StringUtils.isEmpty;

@Component
@RequiredArgsConstructor
public class UsersUtils {

  private final UserAccessor userAccessor;
  private final UserManager userManager;

  public PageResponse<ConfluenceUser> getUsersPaged(Page page, String searchedUserName) {

    List<String> userNames = userAccessor.getUserNamesWithConfluenceAccess().stream()
        .filter(user -> filterBySearchedUserName(user, searchedUserName))
        .collect(Collectors.toList());

    // For example, page 1 of size 20 gives offset 20 and last index 40, which getPagedList clips
    // to the list size.
    int pageLastIndex = page.getOffset() + page.pageSize;

    List<String> userNamesPage = getPagedList(page, userNames, pageLastIndex);

    List<ConfluenceUser> users = userNamesPage.stream().map(userAccessor::getUserByName)
                                              .collect(Collectors.toList());
    return new PageResponse<>(users, PageInfo.from(page, userNames.size(), "page"));
  }

  private List<String> getPagedList(Page page, List<String> userNames, int pageLastIndex) {
    // Offset past the end of the list: fall back to the first page
    if (userNames.size() <= page.getOffset()) {
      // This reset changes the caller's Page, so PageInfo then reports page 1 as the current page.
      page.setPageNumber(0);
      return userNames.subList(0, min(page.pageSize, userNames.size()));
    }
    return userNames.subList(page.getOffset(), min(pageLastIndex, userNames.size()));
  }

  public boolean validUserPassword(String username, String password) {
    return userManager.authenticate(username, password); }

  private boolean filterBySearchedUserName(String user, String searchedUserName) {
    // A null or empty search keeps every name.
    return isEmpty(searchedUserName) || user.toLowerCase().contains(searchedUserName.toLowerCase());
  }
}
