/*
 * Answers both questions through Crowd. A user counts as internal only when Crowd finds them by
 * name and their directory's type is INTERNAL.
 */
package com.raldefen.confluence.plugins.service;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.user.User;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UserDirectoryServiceImpl implements UserDirectoryService {

    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;

    @Override
    public boolean isUserInInternalDirectory(User user) {
        com.atlassian.crowd.embedded.api.User crowdUser = crowdService.getUser(user.getName());
        return crowdUser != null
                && crowdDirectoryService.findDirectoryById(crowdUser.getDirectoryId()).getType() == DirectoryType.INTERNAL;
    }

    @Override
    public boolean isExternalDefined() {
        // Any directory whose type is not INTERNAL counts, so a single one makes this true.
        return crowdDirectoryService.findAllDirectories().stream()
                .anyMatch(directory -> directory.getType() != DirectoryType.INTERNAL);
    }
}
