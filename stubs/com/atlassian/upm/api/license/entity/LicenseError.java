// Stand-in for Confluence: why an add-on licence is not valid.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH,
    MAINTENANCE_EXPIRED,
    DATACENTER_TYPE_MISMATCH,
    NUM_USERS_EXCEEDED,
    GRACE_PERIOD_EXPIRED
}
