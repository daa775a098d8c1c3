// Stand-in for Confluence: access to the request being served.
package com.atlassian.confluence.web.context;

import jakarta.servlet.http.HttpServletRequest;

public class HttpContext {
    private static final ThreadLocal<HttpServletRequest> ACTIVE = new ThreadLocal<>();

    public HttpServletRequest getActiveRequest() {
        return ACTIVE.get();
    }

    public static void setActiveRequest(HttpServletRequest request) {
        if (request == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(request);
        }
    }
}
