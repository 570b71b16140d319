/*
 * Creates a single self-declaration terminal. It finds the billing account and subscription from
 * the codes on the DTO, turns the date text into a SQL date, and passes everything to
 * TerminalService.create with the SELF_DECLARATION offer value.
 */
package org.cyberix.admin.job.selfdeclaration.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitSelfDeclarationJobBean {

    @Inject
    private TerminalService terminalService;

    @Inject
    private BillingAccountService billingAccountService;

    @Inject
    private SubscriptionService subscriptionService;

    /**
     * REQUIRES_NEW gives each terminal its own transaction. An exception thrown here leaves this
     * method and reaches the caller's per-terminal catch, so other terminals still get created.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month, String giDate) {

        BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
        Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
        Date giD = null;
        try {
            // The pattern expects day, month and four-digit year separated by slashes.
            // SimpleDateFormat is not thread-safe, and this instance lives only for the call.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            java.util.Date d = df.parse(giDate);
            giD = new Date(d.getTime());
        } catch (ParseException e) {
            // an unparsable date leaves giD null
        }
        terminalService.create(billingAccount, subscription, terminalDTO, month, Offer.SELF_DECLARATION.getValue(), giD);

    }
}
