/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import java.math.BigDecimal;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Tax;
import org.cyberix.service.base.PersistenceService;

/** Taxes. */
@Stateless
public class TaxService extends PersistenceService<Tax> {

    /** The first tax of rate 0; null when none. */
    public Tax getZeroTax() {
        return getEntityManager().createQuery("select t from Tax t where t.percent = :zero order by t.id", Tax.class).setParameter("zero", BigDecimal.ZERO)
            .setMaxResults(1).getResultList().stream().findFirst().orElse(null);
    }
}
