/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;


/** Input that breaks a validation rule. */
public class ValidationException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(Throwable cause) {
        super(cause);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A message, with the key (and its parameters) of its translation. */
    public ValidationException(String message, String messageKey, Object... messageParameters) {
        super(message);
    }
}
