package org.cyberix.exception;

import org.cyberix.api.exception.BusinessApiException;

/**
 * A business failure reported to an API caller.
 */
public class IngenicoBusinessApiException extends BusinessApiException {

    private static final long serialVersionUID = 1L;

    public IngenicoBusinessApiException(String message) {
        super(message);
    }
}
