/*
 * Build metadata held as compile-time string constants, which other classes inline, so changing
 * them means recompiling those classes.
 */
package org.cyberix.util;

public final class Version {

  public final static String build_time = "2026-06-11T20:37:26Z";
  public final static String appVersion = "15.14.3-600-87178b8";
  public final static String buildNumber = "ba803e0349f05d51631075473d46597a366c29b2";
}
