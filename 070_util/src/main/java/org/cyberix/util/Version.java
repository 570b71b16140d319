/*
 * Exposes fixed build metadata as public string constants.
 */
package org.cyberix.util;

public final class Version {
	/**
	 * These literal constants are inlined into callers, so changing them requires recompiling
	 * dependent code.
	 */
	public final static String build_time = "2020-02-07T15:12:50Z";
    public final static String appVersion = "7.6.0";
    public final static String buildNumber = "bda6fe8586259f2691f3b7bc1ac3c9328f5fb6f2";
}
