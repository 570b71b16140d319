/*
 * Holds build metadata as public string constants for other code to read.
 */
package org.cyberix.util;

@SuppressWarnings("javadoc")
public final class Version {

	/**
	 * Callers compile these constant strings in directly, so they must be rebuilt whenever these
	 * values change.
	 */
	public static final String build_time="2025-09-18T16:44:58Z";
	public static final String appVersion="14.1.18-591-3d448d0";
	public static final String buildNumber="bf09ebdd96e9e090483ac914826cefc897e3fb55";
}
