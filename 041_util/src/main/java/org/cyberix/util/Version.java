/*
 * Exposes build metadata as constant strings: build time, application version and build
 * identifier.
 */
package org.cyberix.util;

/**
 * Version - details about buildnumber and version
 * 
 *
 */
public final class Version {

        /**
         * Java inlines these literal constants into callers at compile time, so changing them
         * requires rebuilding those callers.
         */
        public final static String build_time = "2023-06-06T16:18:01Z";
        public final static String appVersion = "12.2.16";
        public final static String buildNumber = "805c3ef8b8f250fe26968891391fa30c4dcf5e7f";
}
