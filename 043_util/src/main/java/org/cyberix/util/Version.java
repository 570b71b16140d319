/*
 * Exposes fixed build identity strings as public static constants for other code to read.
 */
package org.cyberix.util;

public final class Version {

	/**
	 * The app version.
	 */
	public static final String appVersion = "14.1.18-591-46e0413";

	/**
	 * The build number
	 */
	public static final String buildNumber = "711978a0e9d1337f39a9fa37cd765edb7211482c";

	/**
	 * Timestamp kept as ISO 8601 text in UTC.
	 */
	public static final String build_time = "2026-06-16T12:46:17Z";
}
