/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.payments.PaymentTerm;
import org.cyberix.service.base.PersistenceService;

/** Payment terms. */
@Stateless
public class PaymentTermService extends PersistenceService<PaymentTerm> {

    /** The payment terms not disabled, by id. */
    public List<PaymentTerm> findAllEnabledPaymentTerm() {
        return getEntityManager().createQuery("select p from PaymentTerm p where p.disabled = false order by p.id", PaymentTerm.class).getResultList();
    }
}
