/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.medina.impl;

import javax.ejb.Stateless;

import org.cyberix.model.mediation.Access;
import org.cyberix.service.base.PersistenceService;

/** Access points of subscriptions. */
@Stateless
public class AccessService extends PersistenceService<Access> {
}
