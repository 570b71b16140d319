/*
 * Holds fixed build identification strings as public compile-time constants that other code can
 * read directly.
 */
package org.cyberix.util;

/**
 * Version number constants
 */
public final class Version {
	public static final String appVersion="14.1.18-591-3d448d0";
	public static final String buildNumber="bf09ebdd96e9e090483ac914826cefc897e3fb55";
	public static final String build_time="2026-02-03T10:27:24Z";

}
