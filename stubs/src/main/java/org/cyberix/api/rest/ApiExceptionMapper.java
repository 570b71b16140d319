/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.rest;

import javax.ejb.EJBException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.exception.EntityDoesNotExistsException;

/**
 * Answers a failed REST call with its ActionStatus: 404 for an unknown entity, 400 for another
 * business failure, 500 otherwise.
 */
@Provider
public class ApiExceptionMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception exception) {
        Throwable error = exception;
        while (error instanceof EJBException && error.getCause() != null) {
            error = error.getCause();
        }
        if (error instanceof WebApplicationException) {
            return ((WebApplicationException) error).getResponse();
        }
        Response.Status status = error instanceof EntityDoesNotExistsException ? Response.Status.NOT_FOUND
                : error instanceof BusinessException || error instanceof CyberixApiException ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
        String message = error.getMessage() != null ? error.getMessage() : error.getClass().getName();
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(new ActionStatus(ActionStatusEnum.FAIL, message)).build();
    }
}
