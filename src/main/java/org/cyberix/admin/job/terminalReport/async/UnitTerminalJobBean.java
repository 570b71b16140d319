/*
 * Creates or updates one terminal from an imported row, and each call runs in a new transaction so
 * a failure rolls back only that row. The five-argument form parses the row's date and tries up to
 * five serial numbers to find an existing terminal. If none matches, it creates a terminal under
 * the row's billing account and subscription, with a product type chosen by the job's
 * self-declaration flag. The two-argument form matches on one serial number and creates terminals
 * with the server offer.
 */
package org.cyberix.admin.job.terminalReport.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitTerminalJobBean {

    @Inject
    private TerminalService terminalService;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private SubscriptionService subscriptionService;

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO,String month,JobExecutionResultImpl result, StringBuilder errorHistory, String giDate) throws IngenicoBusinessException {

        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared across threads.
        DateFormat   df  = new SimpleDateFormat("dd/MM/yyyy");
        Date dsql = null;
        // A bad date does not stop the row: the error is noted in errorHistory and dsql stays
        // null, so the create or update below receives a null date.
        try {
            java.util.Date d = df.parse(giDate);
            dsql = new Date(d.getTime());
        }catch (ParseException e){
            errorHistory.append("\n").append("*gidate malformed in file");
        }catch (NullPointerException n){
            errorHistory.append("\n").append("*gidate null in file");
        }


        // The serial numbers are tried in order, and the first match wins. If serial 1 is set but
        // unknown and serial 2 matches, serials 3 to 5 are never queried. Null serials are
        // skipped.
        Terminal terminal = null;
        if (terminalDTO.getSerialNumber1() != null) {
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber1());
        }
        if (terminal == null && terminalDTO.getSerialNumber2() != null) {
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber2());
        }
        if (terminal == null && terminalDTO.getSerialNumber3() != null) {
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber3());
        }
        if (terminal == null && terminalDTO.getSerialNumber4() != null) {
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber4());
        }
        if (terminal == null && terminalDTO.getSerialNumber5() != null) {
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber5());
        }

        // No serial number matched, so a new terminal is created instead of updating one.
        if (null == terminal)
        {
            BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
            Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());

            // If the job instance has no value for the flag, it is treated as false.
            Boolean customIsSelf = (Boolean) result.getJobInstance().getCfValue("TerminalReportJobV2_isSelfDeclaration");
            boolean isSelfDeclaration =  customIsSelf == null ? false :customIsSelf;
            // Maps the flag to an offer value: true gives the self-declaration offer and false
            // gives the server offer.
            HashMap<Boolean,String> listeProduits = new HashMap<Boolean, String>();
            listeProduits.put(true, Offer.SELF_DECLARATION.getValue());
            listeProduits.put(false, Offer.SLM_SERVER.getValue());
            String productType = listeProduits.get(isSelfDeclaration);

            terminalService.create(billingAccount, subscription, terminalDTO,month,productType,dsql);

        }else
        {
            // An existing terminal is updated with the row's data, the month and the parsed date
            // (which may be null).
            terminalService.updateTerminal(terminal,terminalDTO,month,dsql);
        }

    }

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month) {
        // Only the single serial number is checked, with no fallbacks.
        Terminal terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber());
        if (null == terminal) {
            BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
            Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
            // Creates the terminal with the server offer and no date, whatever the job's flag
            // says.
            terminalService.create(billingAccount, subscription, terminalDTO, month, Offer.SLM_SERVER.getValue());
        } else {
            terminalService.updateTerminal(terminal, terminalDTO, month);
        }

    }
}
