/*
 * Holds build metadata as constant strings: build time, application version and build number.
 */
package org.cyberix.util;

public final class Version {
	public static final String build_time = "2026-07-20T09:57:33Z";
	public static final String appVersion = "19.0.0-SNAPSHOT";
	public static final String buildNumber = "9c3254a6a90910733242cc822fa814e650563486";
}
