/*
 * Creates billing lines from invoices pending export. It records the highest pending export id and
 * counts pending invoices up to it. It then pages ids 500 at a time through
 * PendingEntityIdIterator, and FactuService handles each id. Exceptions thrown out of the
 * inherited execute are logged and recorded on the execution result rather than propagated.
 */
package org.cyberix.admin.jobBean;

import java.util.Iterator;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobErrorLogger;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.repository.InvoiceRepository;
import org.cyberix.service.FactuService;

@Stateless
public class AlimentationFactuJobBean extends IteratorBasedJobBean<Long> {

    private static final int PAGE_SIZE = 500;

    @Inject
    InvoiceRepository invoiceRepository;

    @Inject
    private FactuService factuService;

    /**
     * Crée les lignes de facturation à partir des factures en attente d'export
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        try {
            super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess,
                    this::createFactuLine,
                    null, 
                    null,
                    null);

        } catch (Exception e) {
            // The exception message becomes the job error. The job therefore ends with an error
            // entry instead of throwing to its caller.
            JobErrorLogger.error(log, e, "Impossible d'exécuter le job");
            jobExecutionResult.registerError(e.getMessage());
        }
    }

    private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        Long maxId = invoiceRepository.findLastPendingExportId();
        // When there is no pending invoice, the count is 0 and no iterator is returned.
        if (maxId == null) {
            jobExecutionResult.setNbItemsToProcess(0L);
            return Optional.empty();
        }
        jobExecutionResult.setNbItemsToProcess(invoiceRepository.countPendingExport(maxId));
        // Ids above maxId are excluded, so invoices that become pending during the run wait for
        // the next execution.
        return Optional.of(new PendingEntityIdIterator(afterId -> invoiceRepository.findPendingExportIds(afterId, maxId, PAGE_SIZE)));
    }

    private void createFactuLine(Long invoiceId, JobExecutionResultImpl jobExecutionResult) {
        factuService.createFactuLineFromInvoice(invoiceId, jobExecutionResult);
    }
}
