// Stand-in for Confluence: a SAL message (an i18n key).
package com.atlassian.sal.api.message;

public interface Message {
    String getKey();
}
