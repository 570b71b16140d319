/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.AccountingCode;
import org.cyberix.service.base.PersistenceService;

/** Accounting codes. */
@Stateless
public class AccountingCodeService extends PersistenceService<AccountingCode> {
}
