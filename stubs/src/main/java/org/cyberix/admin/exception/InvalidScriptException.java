/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;


/** A script could not be found or compiled. */
public class InvalidScriptException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public InvalidScriptException() {
        super();
    }

    public InvalidScriptException(String message) {
        super(message);
    }

    public InvalidScriptException(Throwable cause) {
        super(cause);
    }

    public InvalidScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
