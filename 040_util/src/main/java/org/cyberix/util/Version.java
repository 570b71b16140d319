package org.cyberix.util;

/**
 * A class for reporting current build version and build date
 */
public final class Version {

    /**
     * Build date/time in ISO-8601 UTC format
     */
    public final static String build_time="2025-12-17T15:32:10Z";

    /**
     * Application version
     */
    public final static String appVersion = "14.1.18-591-3d448d0";

    /**
     * Git commit hash
     */
    public final static String buildNumber = "bf09ebdd96e9e090483ac914826cefc897e3fb55";
}
