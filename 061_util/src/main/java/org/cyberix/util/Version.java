package org.cyberix.util;

/**
 * Version class containing venerable information about the release date, version of application, and build SCM number
 */
public final class Version {
    
    /**
     * Version timestamp when the package was build.
     */
    public final static String build_time = "2020-03-12T12:30:30Z";
    /**
     * Application version.
     */
    public final static String appVersion = "9.2.0";
    /**
     * Build SCM number.
     */
    public final static String buildNumber = "f9f25e0d7a7d6aab96743cdd8a14f4fb7271cfa6";
}
