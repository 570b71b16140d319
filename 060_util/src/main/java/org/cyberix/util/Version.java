/*
 * Exposes fixed build identification strings as public compile-time constants for other code to
 * read.
 */
package org.cyberix.util;

public final class Version {
    public static final String buildNumber="eca48cf71746a33a1086dd848ac86cbec4959099";
    public static final String appVersion="14.1.12-591-ec047f8";
    public static final String build_time="2024-02-13T16:38:33Z";
}
