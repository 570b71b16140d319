/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

/** Billing runs. */
@Stateless
public class BillingRunService extends PersistenceService<BillingRun> {
}
