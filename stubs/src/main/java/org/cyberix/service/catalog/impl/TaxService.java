/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Tax;
import org.cyberix.service.base.PersistenceService;

/** Taxes. */
@Stateless
public class TaxService extends PersistenceService<Tax> {
}
