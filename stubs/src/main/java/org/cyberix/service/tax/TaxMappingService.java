/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.tax;

import javax.ejb.Stateless;

import org.cyberix.model.billing.TaxCategory;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.TaxClass;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.tax.TaxMapping;
import org.cyberix.service.base.PersistenceService;

/** Tax mappings: the tax of a charge for a billing account. */
@Stateless
public class TaxMappingService extends PersistenceService<TaxMapping> {

    /** A tax class and the tax it gives. */
    public static class TaxInfo {
        public TaxClass taxClass;
        public Tax tax;
    }

    /**
     * The tax of the operation's charge (tax class of its charge template) for its billing account's tax
     * category, a mapping for that category first, else one for any category; null when none applies.
     */
    public TaxInfo determineTax(WalletOperation walletOperation) {
        TaxClass taxClass = walletOperation.getChargeInstance().getChargeTemplate().getTaxClass();
        if (taxClass == null) {
            return null;
        }
        TaxCategory taxCategory = walletOperation.getBillingAccount() == null ? null : walletOperation.getBillingAccount().getTaxCategory();
        return getEntityManager().createQuery("select m from TaxMapping m where m.chargeTaxClass = :taxClass"
            + " and (m.accountTaxCategory = :taxCategory or m.accountTaxCategory is null) order by m.accountTaxCategory nulls last, m.id", TaxMapping.class)
            .setParameter("taxClass", taxClass).setParameter("taxCategory", taxCategory).setMaxResults(1).getResultList().stream().findFirst()
            .map(mapping -> {
                TaxInfo taxInfo = new TaxInfo();
                taxInfo.taxClass = taxClass;
                taxInfo.tax = mapping.getTax();
                return taxInfo;
            }).orElse(null);
    }
}
