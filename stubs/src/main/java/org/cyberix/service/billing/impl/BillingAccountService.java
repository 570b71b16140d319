/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.model.TaxablePersonStatusEnum;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.PersistenceService;

/** Billing accounts. */
@Stateless
public class BillingAccountService extends PersistenceService<BillingAccount> {

    /** A company, or an account with a VAT number, is a taxable person; any other account is not. */
    public TaxablePersonStatusEnum getTaxablePersonStatus(BillingAccount billingAccount) {
        boolean taxable = Boolean.TRUE.equals(billingAccount.getIsCompany()) || StringUtils.isNotBlank(billingAccount.getVatNo());
        return taxable ? TaxablePersonStatusEnum.TAXABLE_PERSON : TaxablePersonStatusEnum.NON_TAXABLE_PERSON;
    }
}
