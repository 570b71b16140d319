/*
 * Holds build metadata as public string constants; nothing here reads or computes them.
 */
package org.cyberix.util;

public final class Version {
	
	/**
	 * These literal constants are inlined into classes that use them, so edits need those classes
	 * recompiled.
	 */
	public static final String build_time="2017-07-31T08:05:48Z";
	public static final String appVersion="4.6";
	public static final String buildNumber="87936e6304ed11b4c83fb3c69cd040cae32e0d9b";
	
	/**
	 * Default public constructor
	 */
	public Version() {}
	

	
}
