/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.ActionStatus;

/** A REST call refused as malformed: answers 400 with the status. */
public class BadRequestException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    public BadRequestException(ActionStatus actionStatus) {
        super(actionStatus.getMessage(), Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(actionStatus).build());
    }
}
