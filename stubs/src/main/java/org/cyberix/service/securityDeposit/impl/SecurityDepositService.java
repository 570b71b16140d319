/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.securityDeposit.impl;

import javax.ejb.Stateless;

import org.cyberix.apiv2.securityDeposit.SecurityDepositCancelInput;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.service.base.PersistenceService;

/** Security deposits. */
@Stateless
public class SecurityDepositService extends PersistenceService<SecurityDeposit> {

    /** How many deposits were made from the template. */
    public Long countPerTemplate(SecurityDepositTemplate template) {
        return getEntityManager().createQuery("select count(sd) from SecurityDeposit sd where sd.template = :template", Long.class)
            .setParameter("template", template).getSingleResult();
    }

    /** Cancels the deposit, keeping the reason. */
    public void cancel(Long id, SecurityDepositCancelInput cancelInput) {
        SecurityDeposit securityDeposit = findById(id);
        securityDeposit.setStatus(SecurityDepositStatusEnum.CANCELED);
        securityDeposit.setCancelReason(cancelInput.getCancelReason());
        update(securityDeposit);
    }
}
