/*
 * Exposes fixed build metadata as constants: build time, application version and build identifier.
 */
package org.cyberix.util;

/**
 * Provides application's version info.
 */
public final class Version {
    /**
     * Timestamp in ISO-8601 UTC form.
     */
    static public final String build_time = "2022-04-25T13:04:13Z";
    static public final String appVersion = "8.6.16";
    static public final String buildNumber = "5e8818ac4d9b18d3fb7ceef17543fd5c24cc9d1d";
}
