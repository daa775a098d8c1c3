// Stand-in for Confluence: the login filter (session, os_username/os_password, HTTP Basic) and the anonymous-access rule.
package com.atlassian.confluence.host;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.HttpContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.core.annotation.AnnotatedElementUtils;

/** Finds the current user for each request and keeps anonymous requests to what the code lets them reach. */
public class LoginFilter extends HttpFilter {

    /** The session attribute holding the logged-in user's name. */
    public static final String SESSION_USER = "confluence.host.username";

    private final UserAccessor userAccessor;
    private final LoginManager loginManager;
    private final PermissionManager permissionManager;
    private final PluginDescriptor descriptor;

    public LoginFilter(UserAccessor userAccessor, LoginManager loginManager, PermissionManager permissionManager,
                       PluginDescriptor descriptor) {
        this.userAccessor = userAccessor;
        this.loginManager = loginManager;
        this.permissionManager = permissionManager;
        this.descriptor = descriptor;
    }

    @Override
    protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        boolean rest = path.startsWith("/rest/");
        String username = null;
        String password = null;
        String basic = req.getHeader("Authorization");
        if (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            username = colon < 0 ? decoded : decoded.substring(0, colon);
            password = colon < 0 ? "" : decoded.substring(colon + 1);
        } else if (req.getParameter("os_username") != null) {
            username = req.getParameter("os_username");
            password = req.getParameter("os_password");
        }

        ConfluenceUser user;
        if (username != null) {
            if (!userAccessor.authenticate(username, password)) {
                loginManager.onFailedLoginAttempt(username);
                if (rest || basic != null) {
                    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                } else {
                    HostPages.loginPage(req, res, req.getParameter("os_destination"), "Wrong user name or password.");
                }
                return;
            }
            loginManager.onSuccessfulLoginAttempt(username);
            user = userAccessor.getUser(username);
            req.getSession(true).setAttribute(SESSION_USER, username);
        } else {
            Object name = req.getSession(false) == null ? null : req.getSession(false).getAttribute(SESSION_USER);
            user = name == null ? null : userAccessor.getUser((String) name);
        }

        if (user == null && !rest && !HostPages.ANONYMOUS_PATHS.contains(path) && !anonymousAction(path)) {
            String destination = path + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            res.sendRedirect(req.getContextPath() + "/login.action?os_destination="
                    + URLEncoder.encode(destination, StandardCharsets.UTF_8));
            return;
        }
        // Confluence keeps /admin/ to its administrators.
        if (path.startsWith("/admin/") && !permissionManager.isConfluenceAdministrator(user)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN, "Administrators only");
            return;
        }
        try {
            AuthenticatedUserThreadLocal.set(user);
            HttpContext.setActiveRequest(req);
            chain.doFilter(req, res);
        } finally {
            AuthenticatedUserThreadLocal.reset();
            HttpContext.setActiveRequest(null);
        }
    }

    private boolean anonymousAction(String path) {
        PluginDescriptor.ActionDef action = descriptor.actions.get(path);
        if (action == null) {
            return false;
        }
        try {
            Class<?> cls = Class.forName(action.className());
            return anonymous(cls) || anonymous(cls.getMethod(action.method()));
        } catch (ReflectiveOperationException e) {
            return false; // the action servlet reports it
        }
    }

    /** True when the class or method (or what it overrides or extends) carries @UnrestrictedAccess or @AnonymousSiteAccess. */
    static boolean anonymous(AnnotatedElement element) {
        return element != null && (AnnotatedElementUtils.hasAnnotation(element, UnrestrictedAccess.class)
                || AnnotatedElementUtils.hasAnnotation(element, AnonymousSiteAccess.class));
    }

    /** Jersey filter: anonymous calls reach only resources or methods marked for anonymous access; others get 401. */
    public static class RestAccess implements ContainerRequestFilter {
        @Context
        private ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext request) {
            if (AuthenticatedUserThreadLocal.get() == null
                    && !anonymous(resourceInfo.getResourceClass()) && !anonymous(resourceInfo.getResourceMethod())) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
            }
        }
    }
}
