/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.exception;


/** An invoice could not be imported. */
public class ImportInvoiceException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public ImportInvoiceException() {
        super();
    }

    public ImportInvoiceException(String message) {
        super(message);
    }

    public ImportInvoiceException(Throwable cause) {
        super(cause);
    }

    public ImportInvoiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
