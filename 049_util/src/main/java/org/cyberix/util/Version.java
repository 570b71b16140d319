/*
 * Exposes fixed build identification strings as public static constants.
 */
package org.cyberix.util;

public final class Version {
	
	/**
	 * These constants are inlined into referencing classes, so changes require recompiling them.
	 */
	@SuppressWarnings("unused")
	public static final String appVersion = "11.1.1-382-69cbe66", build_time = "2024-04-11T08:23:45Z", buildNumber = "36c670c163964c3e52cac25d8aa168f695a39550";
}
