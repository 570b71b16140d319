/*
 * Exposes three literal string constants, which Java inlines into callers at compile time, so
 * changing them requires recompiling those callers.
 */
package org.cyberix.util;

@SuppressWarnings("ALL")
public final class Version {
    public static final String build_time = "2025-10-29T14:51:10Z";
    public static final String appVersion = "15.12.0-600-1027f28";
    public static final String buildNumber = "b4a8049225f5691d892fa2106c1cf884b115bbf2";
}
