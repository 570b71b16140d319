/*
 * Processes a list of terminal rows one after another, handing each to the unit bean so that one
 * failing row does not stop the rest. The seven-argument form counts successes and failures per
 * subscription code in maps supplied by the caller and appends error text to a shared builder. The
 * three-argument form records outcomes directly as item counters and reports on the job result.
 * Both return a completed "OK" future once the loop ends.
 */
package org.cyberix.admin.job.terminalReport.async;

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
public class AsyncTerminalJobBean {

    private static final Logger log = LoggerFactory.getLogger(AsyncTerminalJobBean.class);

    @Inject
    private UnitTerminalJobBean unitTerminalJobBean;

    @JpaAmpNewTx
    public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS, JobExecutionResultImpl result, StringBuilder errorHistory
            , Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap, String month, String giDate) {

        // Rows are handled in list order, and each call to the unit bean runs in its own
        // transaction.
        for (TerminalDTO terminalDTO:terminalDTOS) {
            try {
                unitTerminalJobBean.execute(terminalDTO,month,result,errorHistory, giDate);
                // Reached only if the row did not throw. Merge inserts 1 for a new code and adds 1
                // otherwise: two good rows for subscription S give S=2.
                subscriptionOkMap.merge(terminalDTO.getSubscriptionCode(),1,(a,b) -> a + b);
            } catch (Exception e) {
                log.error(e.getMessage());
                // Each failure adds a new line starting with an asterisk.
                errorHistory.append("\n*").append(e.getMessage());
                subscriptionKoMap.merge(terminalDTO.getSubscriptionCode(),1,(a,b) -> a + b);
            }
        }

        // The future is already complete and always holds "OK"; row failures show only in the
        // maps, the error history or the result.
        return new AsyncResult("OK");
    }

    @JpaAmpNewTx
    public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS, JobExecutionResultImpl result, String month) {

        for (TerminalDTO terminalDTO: terminalDTOS) {
            try {
                // This form matches on a single serial number and takes no date.
                unitTerminalJobBean.execute(terminalDTO, month);
                // Counts one item per row that succeeds; a failing row instead adds one error and
                // its message as a report.
                result.addNbItemsCorrectlyProcessed(1L);
            } catch (Exception e) {
                log.error(e.getMessage());
                result.addNbItemsProcessedWithError(1L);
                result.addReport(e.getMessage());
            }
        }
        return new AsyncResult("OK");
    }
}
