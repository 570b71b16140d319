package org.cyberix.util;

/**
 * Describes the version details
 */
public final class Version {
    // will be treated as constants !

    public final static String build_time = "2020-05-11T09:14:44Z";
    /**
     * Literal constants get inlined into callers, so recompile those after changing.
     */
    public final static String appVersion = "9.4.0";
    public final static String buildNumber = "934e848b8639e1ce4bbbcc21c3ceef88d2d64505" ;
    
}
