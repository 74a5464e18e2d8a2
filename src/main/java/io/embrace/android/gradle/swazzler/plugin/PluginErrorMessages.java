/*
 * Returns fixed texts for an unset app ID or API token, and a formatted text naming both values
 * for a rejected token.
 */
package io.embrace.android.gradle.swazzler.plugin;

/**
 * Messages shown to the user for settings that are missing or wrong.
 */
public final class PluginErrorMessages {
    private PluginErrorMessages() {
    }

    public static String getNotSetAppIdError() {
        return "Embrace app ID not set: set appId in the swazzler { } block of the app's build.gradle.";
    }

    public static String getNotSetApiTokenError() {
        return "Embrace API token not set: set apiToken in the swazzler { } block of the app's build.gradle.";
    }

    /**
     * The token fills the first slot, so ("abcde", "t1") gives "Embrace API token t1 is invalid
     * for app ID abcde."
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        return String.format("Embrace API token %s is invalid for app ID %s.", apiToken, appId);
    }
}
