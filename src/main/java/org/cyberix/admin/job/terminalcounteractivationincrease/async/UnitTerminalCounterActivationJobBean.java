/*
 * Increments one terminal's activation counter and stamps its last active period, each in a
 * transaction of its own, then tallies the outcome on the shared job result. The caller invokes it
 * once for each active terminal of a subscription, passing the date of that subscription's latest
 * wallet operation as the period.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.Date;

import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.terminal.TerminalService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class UnitTerminalCounterActivationJobBean {
    private static final Logger log = LoggerFactory.getLogger(UnitTerminalCounterActivationJobBean.class);
    @Inject
    private TerminalService terminalService;


    /**
     * REQUIRES_NEW gives each terminal its own transaction, separate from the caller's loop over
     * the subscription's terminals.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(Long terminalId, Date month, JobExecutionResultImpl result) {
        // The lookup sits outside the try, so its failure propagates to the caller and counts
        // against the whole subscription.
        Terminal terminal = terminalService.findById(terminalId);
        try {
            // Each run adds exactly one, so a counter at 3 becomes 4.
            terminal.setCounterActivation(terminal.getCounterActivation() + 1L);
            terminal.setLastActivePeriod(month);
            terminalService.update(terminal);
            result.addNbItemsCorrectlyProcessed(1L);
        } catch (Exception e) {
            log.error(e.getMessage());
            result.addNbItemsProcessedWithError(1L);
            // The five serial numbers are joined with no separator between them.
            result.addReport("Error when incrementing terminal" + terminal.getSerialNumber1() + terminal.getSerialNumber2() + terminal.getSerialNumber3()+
                    terminal.getSerialNumber4()+terminal.getSerialNumber5() + "activation counter");
        }
    }
}
