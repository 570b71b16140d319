/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.admin.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Currency;
import org.cyberix.service.base.PersistenceService;

/** Currencies. */
@Stateless
public class CurrencyService extends PersistenceService<Currency> {

    /** The currency of that ISO code; null when none. */
    @Override
    public Currency findByCode(String currencyCode) {
        return getEntityManager().createQuery("select c from Currency c where c.currencyCode = :code", Currency.class).setParameter("code", currencyCode)
            .getResultList().stream().findFirst().orElse(null);
    }
}
