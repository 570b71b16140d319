package org.cyberix.util;

/**
 * Application and API release and build information
 */
public final class Version {

    /**
     * Compile-time constants get inlined into callers, so recompile dependents after changing
     * these.
     */
    public static final String buildNumber = "015f6406cfac58705c0e11516765407bf96f8174";

    public static final String build_time = "2018-01-08T13:54:28Z";

    public static final String appVersion = "4.8";
}
