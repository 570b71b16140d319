/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import java.io.File;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;

/** Writes direct debit request files and reads the reject files the bank answers. */
public interface DDRequestBuilderInterface {

    /** Reads a reject file. */
    DDRejectFileInfos processSDDRejectedFile(File file) throws BusinessException;
}
