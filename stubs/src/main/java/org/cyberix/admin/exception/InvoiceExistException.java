/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;


/** The invoice exists already. */
public class InvoiceExistException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public InvoiceExistException() {
        super();
    }

    public InvoiceExistException(String message) {
        super(message);
    }

    public InvoiceExistException(Throwable cause) {
        super(cause);
    }

    public InvoiceExistException(String message, Throwable cause) {
        super(message, cause);
    }
}
