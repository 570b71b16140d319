/*
 * Holds string constants describing the build; being compile-time constants, they are inlined into
 * calling classes.
 */
package org.cyberix.util;

public final class Version {

    public static final String build_time = "2024-07-09T12:58:55Z";

    public static final String appVersion = "14.1.18-591-b4c521f";

    public final static String buildNumber = "251f2503c477e1a9332f740dd1ba5980e5b3d243";
}
