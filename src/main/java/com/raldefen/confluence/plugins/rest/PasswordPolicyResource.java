/*
 * JSON and form endpoints for password rules, account locking and password expiration, each
 * delegating to a service and wrapping its result in a map. Only validatePassword and
 * failedLoginAttempt carry UnrestrictedAccess in addition to the class-level AnonymousSiteAccess.
 * The lock-after-date endpoints gather validation messages into a map and call the service only
 * when that map stays empty. failedLoginAttempt looks up the user, counts the failed attempt
 * unless the account is already locked, and then returns the configured locked-page text if the
 * account is now locked.
 */
package com.raldefen.confluence.plugins.rest;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.ok;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.raldefen.confluence.plugins.service.LockUserAccountService;
import com.raldefen.confluence.plugins.service.PasswordExpirationService;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;
import com.raldefen.confluence.plugins.service.PluginConfigurationService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@AnonymousSiteAccess
@Consumes({APPLICATION_JSON})
@Produces({APPLICATION_JSON})
@Path("/")
@Controller
@RequiredArgsConstructor
@SuppressWarnings("unused")
public class PasswordPolicyResource {

    private final PasswordPolicyService passwordPolicyService;

    private final LockUserAccountService lockUserAccountService;

    private final PasswordExpirationService passwordExpirationService;

    private final PluginConfigurationService pluginConfigurationService;

    private final UserAccessor userAccessor;

    @POST
    @Consumes({APPLICATION_JSON})
    @Produces({APPLICATION_JSON})
    @UnrestrictedAccess
    @Path("validatePassword")
    public Response validatePassword(PasswordValidationDTO validationDTO) {
        String password = validationDTO.getPassword();
        String username = validationDTO.getUsername();

        Map<String, Boolean> result = passwordPolicyService.validatePasswordWithRules(password, username);

        return ok(result).cacheControl(never()).build();
    }

    @POST
    @Path("lockUserAccount")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response lockUserAccount(@FormParam("username") String username) {
        Map<String, Boolean> result = new HashMap<>();

        boolean isUserLocked = lockUserAccountService.lockUserAccount(username);

        // The service's boolean is returned under "isUserLocked".
        result.put("isUserLocked", isUserLocked);

        return ok(result).cacheControl(never()).build();
    }

    @POST
    @Path("unlockUserAccount")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response unlockUserAccount(@FormParam("username") String username) {
        Map<String, Boolean> result = new HashMap<>();

        boolean isUserLocked = lockUserAccountService.unlockUserAccount(username);

        // The unlock result is also stored under "isUserLocked"; its value is whatever
        // unlockUserAccount returns.
        result.put("isUserLocked", isUserLocked);

        return ok(result).cacheControl(never()).build();
    }

    @POST
    @Path("setExpirationPolicy/user")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response setExpirationPolicyEnabled(@FormParam("username") String username, @FormParam("enabled") boolean enabled) {
        Map<String, Boolean> result = new HashMap<>();

        // A missing "enabled" form field binds to false for this primitive parameter, so the call
        // turns the policy off; the response is always an empty map.
        passwordExpirationService.setExpirationPolicyEnabledForUser(username, enabled);

        return ok(result).cacheControl(never()).build();
    }

    @POST
    @Path("setExpirationPolicy/group")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    public Response setExpirationPolicyEnabledForGroup(@FormParam("groupName") String groupName, @FormParam("enabled") boolean enabled) {
        Map<String, Boolean> result = new HashMap<>();

        // Same shape as the user variant: the group name and flag are passed through, and an empty
        // map is returned.
        passwordExpirationService.update(groupName, enabled);

        return ok(result).cacheControl(never()).build();
    }

    // no-store and no-cache are applied only to the first five endpoints; the lock-after-date and
    // failedLoginAttempt responses are built without it.
    public static CacheControl never() {
        CacheControl cacheNever = new CacheControl();

        cacheNever.setNoStore(true);
        cacheNever.setNoCache(true);

        return cacheNever;
    }

    @POST
    @Path("updateUserAccountLockAfterDatePolicy")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateUserAccountLockAfterDateRule(UserLockingPolicyJSON lockingPolicyJSON) {
        // Keys are "usernameError" and "dateError"; an empty map returned with 200 means the
        // policy was saved.
        Map<String, String> errors = new HashMap<>();

        validateUserName(errors, lockingPolicyJSON.getUsername());
        // Both checks always run, so a request with a bad user and a bad date reports both errors
        // at once.
        validateLockDate(errors, lockingPolicyJSON.getLockDate());

        if (errors.isEmpty()) {
            lockUserAccountService.updateUserAccountLockAfterDatePolicy(
                    lockingPolicyJSON.getUsername(),
                    lockingPolicyJSON.getLockDate());
        }

        return Response.ok(errors).build();
    }

    @POST
    @Path("removeUserAccountLockAfterDatePolicy")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response removeUserAccountLockAfterDateRule(UserLockingPolicyJSON lockingPolicyJSON) {
        Map<String, String> errors = new HashMap<>();

        // Removal checks only the username; lockDate in the body is ignored.
        validateUserName(errors, lockingPolicyJSON.getUsername());

        if (errors.isEmpty()) {
            lockUserAccountService.removeUserAccountLockAfterDatePolicy(
                    lockingPolicyJSON.getUsername());
        }

        return Response.ok(errors).build();
    }

    private void validateUserName(Map<String, String> result, String username) {
        // An empty string means the policy may be set; any non-empty text is reported as the
        // username error.
        String userNameError = lockUserAccountService.canSetLockAfterDatePolicy(username);

        if (userNameError.length() > 0) {
            result.put("usernameError", userNameError);
        }
    }

    private void validateLockDate(Map<String, String> result, String date) {
        if (!lockUserAccountService.isDateValid(date)) {
            // The raw input is echoed back in the message, e.g. "Not a valid date: 31-02".
            result.put("dateError", "Not a valid date: " + date);
        }
    }

    @GET
    @Path("failedLoginAttempt")
    @Consumes
    @Produces({APPLICATION_JSON})
    @UnrestrictedAccess
    public Response failedLoginAttempt(@QueryParam("username") String username) {
        FailedLoginAttemptMessage result = new FailedLoginAttemptMessage();

        // Preset to empty so an unknown user, or one that is not locked, gets an empty message
        // rather than null.
        result.setMessage("");

        ConfluenceUser user;

        try {
            user = userAccessor.getUserByName(username);
        } catch (IllegalStateException e) {
            // A lookup failure ends the request with the empty message and counts no attempt.
            return Response.ok(result).build();
        }

        // Counting happens before the lock check, so the attempt that triggers a lock already gets
        // the locked-page text in this same response.
        processLockAfterFailedLoginAttempts(user);
        
        if (lockUserAccountService.isUserLocked(user)) {
            String message = pluginConfigurationService.getConfiguration().getUserAccountLockedPageConent();
            result.setMessage(message);
        }

        return Response.ok(result).build();
    }

    private void processLockAfterFailedLoginAttempts(ConfluenceUser user) {

        // A name with no matching user has nothing to count.
        if (user == null)
            return;
        
        // Accounts already locked are not counted again.
        if (!lockUserAccountService.isUserLocked(user)) {
            lockUserAccountService.processLockAfterFiledLoginAttempts(user);
        }
    }
}
