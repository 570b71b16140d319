package org.cyberix.util;

/**
 * A class that holds the current application versions.
 */
public final class Version {

    /**
     * Application version
     */
    public static final String appVersion = "18.1.0-SNAPSHOT";
    /**
     * Current GIT commit identifier.
     */
    public static final String buildNumber = "ea46bbcf5e857fa9d7640c4c880873d907d748f3";

    /**
     * The time of build.
     */
    public static final String build_time = "2026-06-08T16:50:52Z";
}
