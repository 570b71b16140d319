/*
 * Holds the build time, application version and build number as constants.
 */
package org.cyberix.util;

public final class Version {
   /**
    * These literal constants are inlined into callers, so changes need those callers recompiled.
    */
   public final static String build_time = "2023-03-01T08:40:19Z";
   public final static String appVersion = "12.2.12";
   public final static String buildNumber = "d6d168d8ca56a19c39f8e20a11e160bd20ea3402";
}
