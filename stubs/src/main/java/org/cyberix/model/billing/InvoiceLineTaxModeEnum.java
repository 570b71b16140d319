/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** Where an invoice line takes its tax from. */
public enum InvoiceLineTaxModeEnum {
    ARTICLE, TAX, RATE
}
