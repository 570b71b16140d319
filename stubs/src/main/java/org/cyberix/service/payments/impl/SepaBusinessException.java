/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;

/** A reject file could not be fully processed; carries what was read of it. */
public class SepaBusinessException extends BusinessException {

    private static final long serialVersionUID = 1L;

    private final DDRejectFileInfos customDDRejectFileInfos;

    public SepaBusinessException(String message, DDRejectFileInfos customDDRejectFileInfos) {
        super(message);
        this.customDDRejectFileInfos = customDDRejectFileInfos;
    }

    public DDRejectFileInfos getCustomDDRejectFileInfos() {
        return customDDRejectFileInfos;
    }
}
