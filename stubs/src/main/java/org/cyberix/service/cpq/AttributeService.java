/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.cpq;

import javax.ejb.Stateless;

import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.base.PersistenceService;

/** Product attributes. */
@Stateless
public class AttributeService extends PersistenceService<Attribute> {
}
