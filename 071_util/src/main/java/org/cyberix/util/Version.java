/*
 * Holds build metadata as static string constants, readable without creating an instance.
 */
package org.cyberix.util;

public final class Version {

    /**
     * These compile-time constants are inlined into callers, so changes need callers recompiled.
     */
    public final static String build_time ="2026-04-28T16:32:28Z";

    public final static String appVersion ="10.0.0-SNAPSHOT";

    public final static String buildNumber ="ff2f10234bbc8ee1f5e3351eedb7211643a452cc";

}
