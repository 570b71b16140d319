/*
 * Holds fixed build metadata as public string constants that other code reads.
 */
package org.cyberix.util;

public final class Version   {
	/**
	 * Compile-time constants are inlined into callers, so changes need their recompilation.
	 */
	public final static String build_time = "2022-02-14T15:40:10Z";
	public final static String appVersion = "11.1.2";
	public final static String buildNumber = "418a6fac702dcac4d9c41ae954dbb549481863a0";
}
