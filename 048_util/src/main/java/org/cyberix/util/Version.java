/*
 * Exposes fixed version and build details as static string constants, so callers read them without
 * an instance.
 */
package org.cyberix.util;

/**
 * Centralizes the application version.
 *
 */
public final class Version {

    /*
     * Project version.
     */
    public static final String appVersion = "18.1.0-SNAPSHOT-eada4df";
    public static final String buildNumber = "98fb684f049501e00fb48b3c36867aae7c2f8b4d";
    /**
     * Kept as an ISO 8601 UTC string; callers needing a time value must parse it themselves.
     */
    public static final String build_time = "2026-04-07T12:27:11Z";
}
