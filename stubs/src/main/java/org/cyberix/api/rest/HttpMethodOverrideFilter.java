/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

/**
 * The embedded HTTP server reads no request body for DELETE; a DELETE that carries one (a body naming what to
 * delete) is sent as a POST with the header "X-HTTP-Method-Override: DELETE", and served as the DELETE.
 */
@Provider
@PreMatching
public class HttpMethodOverrideFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext request) {
        String override = request.getHeaderString("X-HTTP-Method-Override");
        if (HttpMethod.POST.equals(request.getMethod()) && HttpMethod.DELETE.equalsIgnoreCase(override)) {
            request.setMethod(HttpMethod.DELETE);
        }
    }
}
