/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.base.PersistenceService;

/** Service instances of subscriptions. */
@Stateless
public class ServiceInstanceService extends PersistenceService<ServiceInstance> {

    /** Suspends a service instance. */
    public ServiceInstance serviceSuspension(ServiceInstance serviceInstance, Date suspensionDate) {
        serviceInstance.setStatus(InstanceStatusEnum.SUSPENDED);
        return update(serviceInstance);
    }
}
