/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.service.base.PersistenceService;

/** Attribute values of service instances. */
@Stateless
public class AttributeInstanceService extends PersistenceService<AttributeInstance> {
}
