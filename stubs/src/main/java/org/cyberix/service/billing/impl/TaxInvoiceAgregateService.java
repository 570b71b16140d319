/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.TaxInvoiceAgregate;
import org.cyberix.service.base.PersistenceService;

/** Tax aggregates of invoices. */
@Stateless
public class TaxInvoiceAgregateService extends PersistenceService<TaxInvoiceAgregate> {
}
