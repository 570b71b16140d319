/*
 * Holds build metadata as constant strings; javac inlines them into the classes that read them.
 */
package org.cyberix.util;

public final class Version {

    /**
     * Timestamp kept as ISO-8601 UTC text and never parsed here.
     */
    public final static String build_time = "2019-02-07T08:51:56Z";
    public final static String appVersion = "5.1.3";
    public final static String buildNumber = "454983ab52cd8d5cc62ad6013b0aadc5629a7895";

}
