// Stand-in for Confluence: UPM's licence manager for this add-on; there is no licence (unlicensed).
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    private volatile PluginLicense license;

    /**
     * Unlike UPM, none until setLicense runs.
     */
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    /** Only for a test's own call; nothing in the stand-in (host, seed, settings) sets a licence. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
