/*
 * Turns the plugin's license state from the UPM license manager into either a message to show or a
 * boolean. checkLicense returns null for a present, valid license, a generic cannot-be-used
 * message when no license is defined, and otherwise text chosen by the license error. isValid
 * gives only the yes-or-no answer.
 */
package com.raldefen.confluence.plugins.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class LicenseUtils {
	private static final String ADD_ON_NAME = "Enterprise Password Policy";

	/**
	 * With no license defined, this returns the same text as a grace-period expiry. Otherwise it
	 * hands the license to the private overload, which fetches the license a second time.
	 */
	public static String checkLicense(PluginLicenseManager pluginLicenseManager){
		if (pluginLicenseManager.getLicense().isDefined()) {
			Option<PluginLicense> license = pluginLicenseManager.getLicense();
			return checkLicense(license, pluginLicenseManager);
		}
		return ("Unfortunately your current " + ADD_ON_NAME + " licence can not be used. For more details, please contact Confluence administrator");
	}
	
	/**
	 * True only when a license is present and valid; unlike checkLicense, it never looks at the
	 * error.
	 */
	public static boolean isValid(PluginLicenseManager pluginLicenseManager){
		Option<PluginLicense> license = pluginLicenseManager.getLicense();
		return license.isDefined() && license.get().isValid();
	}

	private static String checkLicense(Option<PluginLicense> license, PluginLicenseManager pluginLicenseManager) {
		if (license.isDefined()) {
			if (!license.get().isValid()) {
				// Any error not listed below falls out of the switch to the generic "Invalid
				// license!" text.
				switch (license.get().getError().get()) {
			    case MAINTENANCE_EXPIRED:
                    return ("Invalid license: Your license for maintenance of "+ADD_ON_NAME+" is not valid. Please use the 'Renew' button to renew your "+ADD_ON_NAME+" license.");
				case TYPE_MISMATCH:
                    // This case returns a bare token rather than a sentence, unlike the other
                    // cases.
                    return ("EDITION_MISMATCH");
			    case DATACENTER_TYPE_MISMATCH:
                    return ("Invalid license: Your " + ADD_ON_NAME + " license does not match the " + license.get().getDescription() + " license on this Confluence installation. Please get a " + license.get().getDescription() + " license for " + ADD_ON_NAME + " and try again.");
				case NUM_USERS_EXCEEDED:
                    // The edition value is reported in the message as the number of licensed
                    // users.
                    int numberOfUsers = license.get().getEdition().get();
                    return ("Invalid license: Your " + ADD_ON_NAME + " is only licensed for " + numberOfUsers + " users. " );
                case GRACE_PERIOD_EXPIRED:
                    return ("Unfortunately your current " + ADD_ON_NAME + " licence can not be used. For more details, please contact Confluence administrator");
                }
                return ("Invalid license!");
            } else {
                    // Null means there is no problem to report.
                    return null;
                }
			} else {
				return ("" + ADD_ON_NAME + " is unlicensed. Please use the 'Buy' button to purchase a new license.");
	        }
	    }
}
