/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.tax;

import javax.ejb.Stateless;

import org.cyberix.model.billing.TaxCategory;
import org.cyberix.service.base.PersistenceService;

/** Tax categories. */
@Stateless
public class TaxCategoryService extends PersistenceService<TaxCategory> {
}
