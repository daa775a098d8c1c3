/*
 * Checks each request of a logged-in user against the account and password state. Static
 * resources, login and logout always pass, and so do anonymous requests. A locked account is
 * redirected to the locked page. An expired password is redirected to the change-password page,
 * unless the path is one needed to change or skip the password. A redirect for an expired password
 * also marks the session with USER_PASSWORD_EXPIRED_ATTRIBUTE, and the first request that finds
 * the password valid again removes that mark.
 */
package com.raldefen.confluence.plugins.filter;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.raldefen.confluence.plugins.service.LockUserAccountService;
import com.raldefen.confluence.plugins.service.PasswordPolicyService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Sends a logged-in user whose account is locked to the locked page, and one whose password has expired to the
 * change-password page.
 */
@RequiredArgsConstructor
public class PasswordPolicyFilter implements Filter {

    /**
     * Set to true on the expired redirect and removed once the password is no longer expired.
     */
    public static final String USER_PASSWORD_EXPIRED_ATTRIBUTE = "confluence-passport-policy-filterRedirected-userPasswordExpired";
    private static final String CHANGE_PASSWORD_PAGE = "/users/changemypassword.action";
    private static final String LOCKED_PAGE = "/users/useraccountlocked.action";
    private static final List<String> ALWAYS_ALLOWED = List.of("/login.action", "/logout.action", "/s/", "/download/", "/images/", "/styles/");
    private static final List<String> ALLOWED_WHEN_EXPIRED = List.of(CHANGE_PASSWORD_PAGE, "/users/dochangemypassword.action",
            "/users/skipchangepassword.action", "/rest/passpolicy/");

    private final PasswordPolicyService passwordPolicyService;
    private final LockUserAccountService lockUserAccountService;

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Joins servlet path and path info so the prefixes match the full path: servlet path /rest
        // and path info /passpolicy/1.0/config give /rest/passpolicy/1.0/config, which matches
        // /rest/passpolicy/.
        String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");

        if (user == null || startsWithAny(path, ALWAYS_ALLOWED)) {
            chain.doFilter(request, response);
            return;
        }

        // Runs before the lock check, so a lock-after date that has already passed counts on this
        // same request.
        lockUserAccountService.processLockAfterDate(user);
        if (lockUserAccountService.isUserLocked(user)) {
            // An exact match, not a prefix, so only the locked page itself is served to a locked
            // user.
            if (path.equals(LOCKED_PAGE)) {
                chain.doFilter(request, response);
            } else {
                response.sendRedirect(request.getContextPath() + LOCKED_PAGE);
            }
        } else if (passwordPolicyService.hasUserPasswordExpired(user)) {
            if (startsWithAny(path, ALLOWED_WHEN_EXPIRED)) {
                chain.doFilter(request, response);
            } else {
                request.getSession().setAttribute(USER_PASSWORD_EXPIRED_ATTRIBUTE, true);
                response.sendRedirect(request.getContextPath() + CHANGE_PASSWORD_PAGE);
            }
        } else {
            // getSession(false) avoids creating a session just to clear the mark.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute(USER_PASSWORD_EXPIRED_ATTRIBUTE);
            }
            chain.doFilter(request, response);
        }
    }

    private static boolean startsWithAny(String path, List<String> prefixes) {
        return prefixes.stream().anyMatch(path::startsWith);
    }
}
