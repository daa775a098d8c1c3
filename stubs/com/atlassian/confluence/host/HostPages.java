// Stand-in for Confluence: the host's own pages (login, logout, dashboard, forgotten password).
package com.atlassian.confluence.host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserVerificationTokenType;
import com.atlassian.confluence.util.PlainTextToHtmlConverter;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

/** Serves /login.action, /logout.action, / and /dashboard.action, /forgotuserpassword.action. */
public class HostPages extends HttpServlet {

    static final List<String> PATHS = List.of("/login.action", "/logout.action", "/dashboard.action", "/forgotuserpassword.action");
    static final Set<String> ANONYMOUS_PATHS = Set.of("/login.action", "/logout.action", "/forgotuserpassword.action");

    private final ConfluenceHost host;
    private final PluginDescriptor descriptor;

    public HostPages(ConfluenceHost host, PluginDescriptor descriptor) {
        this.host = host;
        this.descriptor = descriptor;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        boolean post = "POST".equals(req.getMethod());
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        switch (path) {
            case "/login.action" -> {
                if (user != null && req.getParameter("os_username") != null) {
                    String destination = req.getParameter("os_destination");
                    boolean local = destination != null && destination.startsWith("/") && !destination.startsWith("//");
                    res.sendRedirect(req.getContextPath() + (local ? destination : "/dashboard.action"));
                } else {
                    loginPage(req, res, req.getParameter("os_destination"), post ? "Enter your user name and password." : null);
                }
            }
            case "/logout.action" -> {
                HttpSession session = req.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                loginPage(req, res, null, "You have been logged out.");
            }
            case "/", "", "/dashboard.action" -> dashboard(req, res, user);
            case "/forgotuserpassword.action" -> forgotPassword(req, res, post);
            default -> res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    static void loginPage(HttpServletRequest req, HttpServletResponse res, String destination, String message) throws IOException {
        page(res, "Log in", (message == null ? "" : "<p class=\"message\">" + esc(message) + "</p>\n")
                + "<form method=\"post\" action=\"" + req.getContextPath() + "/login.action\">\n"
                + "<label>Username <input type=\"text\" name=\"os_username\"></label><br>\n"
                + "<label>Password <input type=\"password\" name=\"os_password\"></label><br>\n"
                + "<input type=\"hidden\" name=\"os_destination\" value=\"" + esc(destination == null ? "" : destination) + "\">\n"
                + "<input type=\"submit\" value=\"Log in\">\n</form>\n"
                + "<p><a href=\"" + req.getContextPath() + "/forgotuserpassword.action\">Forgot password?</a></p>");
    }

    private void dashboard(HttpServletRequest req, HttpServletResponse res, ConfluenceUser user) throws IOException {
        StringBuilder body = new StringBuilder("<p>Logged in as " + esc(user.getFullName()) + " (" + esc(user.getName()) + ")"
                + " &middot; <a href=\"" + req.getContextPath() + "/logout.action\">Log out</a></p>\n<ul>\n");
        for (String path : descriptor.actions.keySet()) {
            if (path.substring(path.lastIndexOf('/') + 1).startsWith("do")) {
                continue; // the forms post to these
            }
            body.append("<li><a href=\"").append(req.getContextPath()).append(path).append("\">").append(esc(path)).append("</a></li>\n");
        }
        page(res, "Dashboard", body.append("</ul>").toString());
    }

    private void forgotPassword(HttpServletRequest req, HttpServletResponse res, boolean post) throws IOException {
        String message = null;
        if (post) {
            ConfluenceUser user = host.getUserAccessor().getUserByName(req.getParameter("username"));
            if (user != null && user.getEmail() != null && !user.getEmail().isBlank()) {
                sendResetLink(user);
            }
            message = "If that user exists, a reset link was sent to their e-mail address.";
        }
        page(res, "Forgot password", (message == null ? "" : "<p class=\"message\">" + esc(message) + "</p>\n")
                + "<form method=\"post\" action=\"" + req.getContextPath() + "/forgotuserpassword.action\">\n"
                + "<label>Username <input type=\"text\" name=\"username\"></label>\n"
                + "<input type=\"submit\" value=\"Send reset link\">\n</form>\n"
                + "<p><a href=\"" + req.getContextPath() + "/login.action\">Log in</a></p>");
    }

    private void sendResetLink(ConfluenceUser user) {
        String token = host.getTokenManager().generateAndSaveToken(user.getName(), UserVerificationTokenType.PASSWORD_RESET);
        String link = host.getSettingsManager().getGlobalSettings().getBaseUrl() + "/resetuserpassword.action?username="
                + URLEncoder.encode(user.getName(), StandardCharsets.UTF_8) + "&token=" + token;
        SMTPMailServer server = host.getMailServerManager().getDefaultSMTPMailServer();
        Email email = new Email(user.getEmail());
        email.setFrom(server.getDefaultFrom());
        email.setFromName("Confluence");
        email.setSubject("Reset your Confluence password");
        email.setMimeType("text/plain");
        email.setBody("Hello " + user.getFullName() + ",\n\nsomeone asked to reset the password of your account "
                + user.getName() + ". To choose a new password, open:\n\n" + link + "\n\nIf it was not you, ignore this e-mail.\n");
        try {
            server.send(email);
        } catch (MailException e) {
            e.printStackTrace();
        }
    }

    private static void page(HttpServletResponse res, String title, String body) throws IOException {
        res.setContentType("text/html;charset=UTF-8");
        res.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + " - Confluence</title></head>\n"
                + "<body>\n<h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>\n");
    }

    private static String esc(String text) {
        return text == null ? "" : PlainTextToHtmlConverter.encodeHtmlEntities(text);
    }
}
