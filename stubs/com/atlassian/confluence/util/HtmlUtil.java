// Stand-in for Confluence: the HTML helper that Confluence's Velocity context offers as $htmlUtil.
package com.atlassian.confluence.util;

public class HtmlUtil {

    public static String htmlEncode(String text) {
        return PlainTextToHtmlConverter.encodeHtmlEntities(text);
    }
}
