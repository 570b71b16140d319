/*
 * Creates or updates one terminal from a DTO, choosing by serial number. An unknown serial creates
 * a terminal under the SLM_SERVER offer value, tied to the billing account and subscription found
 * by the DTO's codes. A known serial updates the existing terminal with the DTO and month.
 */
package org.cyberix.admin.job.terminalReport.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

/**
 * This class do really things for create/update terminals
 * */
@Stateless
public class UnitTerminalJobBean {
    @Inject
    private TerminalService terminalService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private SubscriptionService subscriptionService;

    /**
     * REQUIRES_NEW gives each terminal its own transaction, so an exception reaches the caller's
     * per-item catch while terminals already processed stay committed.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month) {
        Terminal terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber());
        if (null == terminal) {
            BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
            Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
            terminalService.create(billingAccount, subscription, terminalDTO, month, Offer.SLM_SERVER.getValue());
        } else {
            terminalService.updateTerminal(terminal, terminalDTO, month);
        }

    }

}
