/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest;

/** Super-interface of the REST resources. */
public interface IBaseRs {
}
