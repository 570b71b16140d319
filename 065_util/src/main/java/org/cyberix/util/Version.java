/*
 * Exposes fixed build metadata (build time, application version, build identifier) as static
 * string constants.
 */
package org.cyberix.util;

 public final class Version {
    /**
     * Timestamp in ISO-8601 UTC form.
     */
    public final static String build_time = "2024-01-30T00:44:47Z";
    public final static String appVersion = "15.1.2-SNAPSHOT";
    public final static String buildNumber = "ef4d1cab2ed114558d0e79cf5909bb2453926f22";
}
