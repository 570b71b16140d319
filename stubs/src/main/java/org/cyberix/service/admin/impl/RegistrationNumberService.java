/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.admin.impl;

import javax.ejb.Stateless;

import org.cyberix.model.RegistrationNumber;
import org.cyberix.service.base.PersistenceService;

/** Registration numbers of accounts. */
@Stateless
public class RegistrationNumberService extends PersistenceService<RegistrationNumber> {
}
