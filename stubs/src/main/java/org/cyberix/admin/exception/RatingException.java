/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;


/** Rating of a charge failed. */
public class RatingException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public RatingException() {
        super();
    }

    public RatingException(String message) {
        super(message);
    }

    public RatingException(Throwable cause) {
        super(cause);
    }

    public RatingException(String message, Throwable cause) {
        super(message, cause);
    }
}
