/*
 * Exposes fixed build metadata as string constants: build time, application version and build
 * identifier.
 */
package org.cyberix.util;

public final class Version {
    /**
     * Java inlines these constant strings into calling classes, so callers must be recompiled to
     * see changed values.
     */
    public final static String build_time="2026-10-28T23:17:39Z";
    public final static String appVersion="18.3.0-SNAPSHOT";
    public final static String buildNumber="352625938eaa980b963532631e7de88ffbfe770f";
}
