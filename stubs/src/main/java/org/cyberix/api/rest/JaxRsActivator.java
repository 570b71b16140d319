/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/** Serves every REST resource of the build under /api/rest. */
@ApplicationPath("/api/rest")
public class JaxRsActivator extends Application {
}
