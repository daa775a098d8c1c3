/*
 * Fetches the administrator's user password report over HTTP. It checks the paging, the change
 * date recorded for alice, the user and group lists, the user and group searches, and that echoed
 * search text is HTML-escaped.
 */
package com.raldefen.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class UserPasswordPoliciesTest extends HostTestSupport {

    private static final String REPORT = "/admin/passpolicy/userpasswordpolicies.action";

    private String report(String query) throws Exception {
        return as("admin", "admin").get(REPORT + query).body();
    }

    @Test
    void administratorReviewsUsersAndGroups() throws Exception {
        // Records a password change for alice now, so today's date must appear in the report.
        host.getBean(PasswordPolicyService.class).userPasswordChanged("alice", "alice123");
        String firstPage = report("");
        // The first page ends at user14, and user15 falls onto the next page, which is linked as
        // page=2.
        assertTrue(firstPage.contains("user14") && !firstPage.contains("user15"));
        assertTrue(firstPage.contains("page=2"));
        assertTrue(firstPage.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertTrue(firstPage.contains("developers") && firstPage.contains("testers"));

        String secondPage = report("?page=2");
        assertTrue(secondPage.contains("user18") && !secondPage.contains("user14"));
    }

    @Test
    void pagesFallBackToTheFirstAndSearchesNarrowTheLists() throws Exception {
        // A page number beyond the last falls back to the first page.
        assertTrue(report("?page=9").contains("user14"));

        // The search user1 keeps matching users such as user18 and drops alice.
        String users = report("?searchString=user1");
        assertTrue(users.contains("user18") && !users.contains("alice"));
        // A username parameter narrows the report to that one user.
        assertTrue(report("?username=carol").contains("Carol Clark"));
        assertFalse(report("?username=carol").contains("Alice Anderson"));

        String groups = report("?groupSearchString=dev");
        assertTrue(groups.contains("developers") && !groups.contains("testers"));

        // %3Ci%3E decodes to a tag; both search values must be echoed into their inputs escaped,
        // with no raw tag anywhere.
        String markup = report("?searchString=%3Ci%3Eu&groupSearchString=%3Ci%3Eg");
        assertTrue(markup.contains("value=\"&lt;i&gt;u\"") && markup.contains("value=\"&lt;i&gt;g\""));
        assertFalse(markup.contains("<i>"));
    }
}
