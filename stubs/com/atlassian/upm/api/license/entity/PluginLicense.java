// Stand-in for Confluence: an add-on licence as UPM reports it.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();

    String getDescription();

    Option<Integer> getEdition();
}
