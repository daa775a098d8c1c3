// Stand-in for Confluence: SAL's transaction template (only imported as a bean).
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
}
