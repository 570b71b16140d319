/*
 * Exposes fixed build metadata as public static string constants, read directly without creating
 * an instance.
 */
package org.cyberix.util;

/**
 * Declared final, so it cannot be subclassed.
 */
public final class Version {
    /**
     * Build time
     */
    public final static String build_time="2026-09-02T12:03:29Z";

    /**
     * Application version
     */
    public final static String appVersion = "14.1.18-591-46e0413";

    /**
     * Build number
     */

    public final static String buildNumber = "711978a0e9d1337f39a9fa37cd765edb7211482c";

}
