package org.cyberix.util;

/**
 * Compile-time constants get inlined into callers, so rebuild callers after edits.
 */
public final class Version {

    // the ISO-8601 timestamp
    public final static String build_time = "2026-10-24T00:32:25Z";
    // the version of the cyberix app
    public final static String appVersion = "19.0.0-SNAPSHOT";

    // the full commit id
    public final static String buildNumber = "e8dcfc827a02af8087eab39ea39a085cae4485c7";

}
