package org.cyberix.util;

/**
 * Version information class to store application version
 */
public final class Version {
    
    /** Build time */
    public final static String build_time = "2024-06-05T13:49:00Z";
    /** Application version */
    public final static String appVersion = "14.1.18-591-b4c521f";
    /** Build revision */
    public final static String buildNumber = "251f2503c477e1a9332f740dd1ba5980e5b3d243";

}
