/*
 * Exposes fixed build metadata as public string constants, which the class only declares.
 */
package org.cyberix.util;

public final class Version {
    public final static String build_time = "2025-08-29T07:33:17Z";

    public final static String appVersion = "16.5.11";

    public final static String buildNumber = "11529a25c5ca26eb4c5a9edf7914b1c94660f98f";
}
