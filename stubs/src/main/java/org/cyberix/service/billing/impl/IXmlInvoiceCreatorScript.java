/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.io.File;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.service.script.ScriptInterface;
import org.w3c.dom.Document;

/** A script that writes the XML of an invoice in place of the platform's own layout. */
public interface IXmlInvoiceCreatorScript extends ScriptInterface {

    File createDocumentAndFile(Invoice invoice, boolean isVirtual, String fullXmlFilePath, boolean rtBillingProcess) throws BusinessException;

    Document createDocument(Invoice invoice, boolean isVirtual, boolean rtBillingProcess) throws BusinessException;

    File createFile(Document doc, Invoice invoice, String fullXmlFilePath) throws BusinessException;
}
