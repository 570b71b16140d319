/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.cpq;

import javax.ejb.Stateless;

import org.cyberix.model.cpq.Product;
import org.cyberix.service.base.PersistenceService;

/** Catalog products. */
@Stateless
public class ProductService extends PersistenceService<Product> {
}
