/*
 * Exposes build metadata as public compile-time string constants.
 */
package org.cyberix.util;

public final class Version {
	/**
	 * Callers inline these constants when compiled, so changes need callers recompiled.
	 */
	public final static java.lang.String build_time = "2022-07-27T15:15:51Z";
	public final static java.lang.String appVersion = "12.2.1";
	public final static java.lang.String buildNumber = "cf55c24fc2b6dd09a71c24423467bd8feb185db1";
}
