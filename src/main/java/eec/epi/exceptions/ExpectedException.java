/*
 * Checked exception that pairs an error from the error contract with the HTTP status a JAX-RS
 * layer can send. Each constructor builds the exception message from the error's message,
 * optionally adds a custom detail or a cause, and stores the status.
 */
package eec.epi.exceptions;

import javax.ws.rs.core.Response;

public class ExpectedException extends Exception{

    private final Response.StatusType httpStatus;

    private final ErrorForExpectedException error;

    public ExpectedException(ErrorForExpectedException error, Response.StatusType httpStatus) {
        super(error.getMessage());
        this.httpStatus = httpStatus;
        this.error = error;
    }

    public ExpectedException(ErrorForExpectedException error, String customMessage, Response.StatusType httpStatus) {
        // Joins the two texts with " - ": PDS_NOT_FOUND with "42" gives "PDS not found in database
        // - 42".
        super(error.getMessage() + " - " + customMessage);
        this.httpStatus = httpStatus;
        this.error = error;
    }

    public ExpectedException(ErrorForExpectedException error, Throwable cause, Response.StatusType httpStatus) {
        super(error.getMessage(), cause);
        this.httpStatus = httpStatus;
        this.error = error;
    }

    /**
     * With no status given, this constructor defaults to 500 Internal Server Error.
     */
    public ExpectedException(ErrorForExpectedException errorForExpectedException) {
        this(errorForExpectedException,  Response.Status.INTERNAL_SERVER_ERROR);
    }

    public Response.StatusType getHttpStatus() {
        return httpStatus;
    }

    public ErrorForExpectedException getError() {
        return error;
    }
}
