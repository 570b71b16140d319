package org.cyberix.util;

/**
 * Expose build constants
 * 
 */
public final class Version {

    /**
     * Time the application was built
     */
    @SuppressWarnings("squid:S1192")
    public static final String build_time = "2026-08-25T14:59:47Z";

    /**
     * Project version
     */
    public static final String appVersion = "10.0.0-SNAPSHOT";

    /**
     * Number of the build
     */
    public static final String buildNumber = "d664db444444fad7b7f1cecc94410ce6513e8038";

}
