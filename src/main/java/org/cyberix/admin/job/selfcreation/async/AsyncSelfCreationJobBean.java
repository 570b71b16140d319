/*
 * Runs the self-creation step over one work set of terminal DTOs as a container-managed
 * asynchronous call. For each item it records one success, or one error with its message, on the
 * shared job result, so one failure does not stop the rest of the set.
 */
package org.cyberix.admin.job.selfcreation.async;

import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;

/**
 * This class is a self creation terminals job for multi threading
 */
@Stateless
public class AsyncSelfCreationJobBean {

    @Inject
    private UnitSelfCreationJobBean unitSelfCreationJobBean;

    @Asynchronous
    @JpaAmpNewTx
    public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS, JobExecutionResultImpl result, String month) {

        for (TerminalDTO terminalDTO: terminalDTOS) {
            try {
                unitSelfCreationJobBean.execute(terminalDTO, month);
                result.addNbItemsCorrectlyProcessed(1L);
            } catch (Exception e) {
                Log.error(e.getMessage());
                result.addNbItemsProcessedWithError(1L);
                result.addReport(e.getMessage());
            }
        }
        // The Future's value is always OK; per-item outcomes are kept only in the job result.
        return new AsyncResult("OK");
    }

}
