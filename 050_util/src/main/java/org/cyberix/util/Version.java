/*
 * Exposes build metadata as public string constants that other code can read.
 */
package org.cyberix.util;

/**
 * Build date, version and commit
 */
public final class Version {
    /**
     * These are compile-time constants inlined into callers, so changing them requires recompiling
     * every dependent class.
     */
    public final static String build_time = "2024-01-16T15:02:01Z";
    public final static String appVersion = "14.1.12-591-73b084c";
    public final static String buildNumber = "f76f440f8fe01f2584a36bdbd31c2dec89066916";
}
