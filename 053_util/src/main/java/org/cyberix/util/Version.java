/*
 * Exposes fixed build metadata as compile-time string constants, which Java inlines into classes
 * that reference them.
 */
package org.cyberix.util;

public final class Version {
	public final static String build_time = "2021-09-01T10:42:38Z";
	public final static String appVersion = "11.0.5-SNAPSHOT";
	public final static String buildNumber = "20d70cd4ea43faf06cacb4c8ed1b931885baa877";
}
