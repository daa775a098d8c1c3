// Stand-in for Confluence: HTTP methods an action method may be reached with.
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET,
    POST
}
