/*
 * Build details as static string constants, inlined by the compiler into callers.
 */
package org.cyberix.util;

public final class Version {

    public final static String build_time = "2018-03-20T08:12:47Z";
    public final static String appVersion = "5.0";
    public final static String buildNumber = "153e608a324d8eb7932e8b8f655731385c63dd9b";
}
