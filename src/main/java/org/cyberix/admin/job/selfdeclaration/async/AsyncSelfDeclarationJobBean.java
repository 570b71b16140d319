/*
 * Creates one work set of terminals through UnitSelfDeclarationJobBean and counts successes and
 * failures per subscription code into maps and an error log owned by the caller. A failing
 * terminal is logged, counted and recorded in the log, and the loop moves on to the next terminal.
 */
package org.cyberix.admin.job.selfdeclaration.async;

import javax.ejb.AsyncResult;
import javax.ejb.Stateless;
import javax.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AsyncSelfDeclarationJobBean {

    private static final Logger log = LoggerFactory.getLogger(AsyncSelfDeclarationJobBean.class);

    @Inject
    private UnitSelfDeclarationJobBean unitSelfDeclarationJobBean;

    /**
     * Always returns a completed future holding OK. Callers learn the outcomes only from the
     * shared maps and errorHistory.
     */
    @JpaAmpNewTx
    public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS,
                                          JobExecutionResultImpl jobExecutionResult,
                                          StringBuilder errorHistory,
                                          Map<String, Integer> subscriptionKoMap,
                                          Map<String, Integer> subscriptionOkMap,
                                          String month,
                                          String giDate
    ) {

        for (TerminalDTO terminalDTO : terminalDTOS) {
            try {
                unitSelfDeclarationJobBean.execute(terminalDTO, month, giDate);
                // merge starts a subscription code at 1 and adds 1 for each further terminal, so
                // three successful terminals of one subscription give 3.
                subscriptionOkMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);

            } catch (Exception e) {
                log.error(e.getMessage());
                String message = String.format("* subscription %s creation in error.", terminalDTO.getSubscriptionCode());
                errorHistory.append("\n").append(message);
                subscriptionKoMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);
            }
        }
        return new AsyncResult("OK");
    }

}
