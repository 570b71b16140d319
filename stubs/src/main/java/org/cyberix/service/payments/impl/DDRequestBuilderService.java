/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.service.base.PersistenceService;

/** Direct debit builders by code. */
@Stateless
public class DDRequestBuilderService extends PersistenceService<DDRequestBuilder> {
}
