package org.cyberix.util;

/**
 * Class for holding the version and build number of the current webapplication
 */
@SuppressWarnings("PMD")
public final class Version {

    /**
     * Build date as a string.
     */
    public static final String build_time = "2026-03-30T16:07:57Z";

    /**
     * Current application version.
     */
    public static final String appVersion = "10.0.0-SNAPSHOT";

    /**
     * Artifact build number.
     */
    public static final String buildNumber = "ff2f10234bbc8ee1f5e3351eedb7211643a452cc";
}
