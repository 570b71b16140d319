/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.IsoIcd;
import org.cyberix.service.base.PersistenceService;

/** ISO 6523 identifier schemes. */
@Stateless
public class IsoIcdService extends PersistenceService<IsoIcd> {
}
