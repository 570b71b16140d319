/*
 * Creates one terminal from a DTO, always through create with the SELF_DECLARATION offer value,
 * tying it to the billing account and subscription found by the DTO's codes. It makes no lookup
 * for an existing terminal first.
 */
package org.cyberix.admin.job.selfcreation.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

/**
 * This class do really things for create terminals
 * */
@Stateless
public class UnitSelfCreationJobBean {
    @Inject
    private TerminalService terminalService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private SubscriptionService subscriptionService;

    /**
     * REQUIRES_NEW commits or rolls back each terminal on its own, so an exception reaches the
     * async loop's per-item catch while earlier terminals stay committed.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month) {

        BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
        Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
        terminalService.create(billingAccount, subscription, terminalDTO, month, Offer.SELF_DECLARATION.getValue());

    }

}
