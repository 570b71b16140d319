/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest.impl;

import org.cyberix.api.rest.IBaseRs;

/** Base of the REST resource implementations. */
public abstract class BaseRs implements IBaseRs {
}
