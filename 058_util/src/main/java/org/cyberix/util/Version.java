package org.cyberix.util;

/**
 * Compile-time constants are inlined into callers, so recompile dependents after changing them.
 */
public final class Version {

	/**The Constant build_time. */
	public final static String build_time = "2019-10-24T08:44:23Z";

	/**The Constant appVersion. */
	public final static String appVersion = "6.4.2";

	/**The Constant buildNumber. */
	public final static String buildNumber = "ecce7bf9eb40c1c928c3f5b4452109d242c17385";

}
