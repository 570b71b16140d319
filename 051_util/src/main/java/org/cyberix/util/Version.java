package org.cyberix.util;

/**
 * Compile-time constants get inlined into callers, so recompile them after changes.
 */
public final class Version {
	
	/**
	 * Build time (ISO format)
	 */
 	public final static String build_time = "2018-08-24T15:46:01Z";
 	
 	/**
	 * Application version
	 */
	public final static String appVersion = "5.0.8";
	
	/**
	 * Build number (GIT HASH)
	 */
	public final static String buildNumber = "df2ef26a8c67b5fd3e73847bda9d65cf55803bbd";
}
