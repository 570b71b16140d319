/*
 * Publishes fixed build metadata as compile-time string constants, which Java inlines into
 * callers.
 */
package org.cyberix.util;

public final class Version {
        public final static String build_time = "2024-07-24T08:31:05Z";
        public final static String appVersion = "16.2.0-SNAPSHOT";
        public final static String buildNumber = "ae3083d2b91936c0df774cba3b0df6f3018c2b5b";
}
