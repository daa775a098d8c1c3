/*
 * Holds the add-on key and builds its images resource key as that key plus :images.
 */
package com.raldefen.confluence.plugins.passpolicy;

public class PluginConstants {

    public static final String PLUGIN_KEY = "com.raldefen.confluence.plugins.passpolicy";

    public static String getImagesResourceKey() {
        return PLUGIN_KEY + ":images";
    }
}
