/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the API services. */
public abstract class BaseApi {

    protected final Logger log = LoggerFactory.getLogger(getClass());
}
