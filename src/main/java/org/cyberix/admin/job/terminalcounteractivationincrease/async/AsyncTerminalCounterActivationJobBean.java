/*
 * For each subscription id in a work set, loads the subscription, its latest wallet operation and
 * its active terminal ids. The unit bean then processes each terminal using that operation's date.
 * Exceptions are caught per subscription: each one counts as one error item and adds one report
 * message, and the loop moves on to the next id. The method returns a completed "OK" future once
 * the loop ends.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import javax.ejb.AsyncResult;
import javax.ejb.Stateless;
import javax.inject.Inject;

import java.util.List;
import java.util.concurrent.Future;

import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AsyncTerminalCounterActivationJobBean {

    private static final Logger log = LoggerFactory.getLogger(AsyncTerminalCounterActivationJobBean.class);

    @Inject
    private UnitTerminalCounterActivationJobBean unitTerminalCounterActivationJobBean;
    @Inject
    private TerminalService terminalService;
    @Inject
    private WalletOperationServiceIngenico walletOperationServiceIngenico;
    @Inject
    private SubscriptionService subscriptionService;

    @JpaAmpNewTx
    public Future<String> launchAndForget(List<Long> subscriptionIds, JobExecutionResultImpl result) {

        for (Long id : subscriptionIds) {
            try {
                Subscription subscription = subscriptionService.findById(id);
                // The latest operation's date is shared by every terminal of this subscription.
                WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);
                List<Long> terminalIdList = terminalService.findActiveTerminalsBySubscription(id);
                // If one terminal throws, control jumps to the catch, so the later terminals of
                // the same subscription are skipped.
                for (Long terminalId : terminalIdList) {
                    unitTerminalCounterActivationJobBean.execute(terminalId, lastWo.getOperationDate(), result);
                }

            } catch (Exception e) {
                log.error(e.getMessage());
                // Counts one error per failed subscription, not per terminal.
                result.addNbItemsProcessedWithError(1L);
                result.addReport(e.getMessage());
            }
        }


        // The future is already complete and always holds "OK"; failures appear only in the
        // result's counters and reports.
        return new AsyncResult("OK");
    }
}
