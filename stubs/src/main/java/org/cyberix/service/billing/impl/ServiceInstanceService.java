/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.base.PersistenceService;

/** Service instances of subscriptions. */
@Stateless
public class ServiceInstanceService extends PersistenceService<ServiceInstance> {
}
