/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the items of an iterator to nbThreads threads, one item or one batch at a time, each
 * optionally in its own transaction. A failed item is recorded on the result and the others go on.
 */
@Stateless
public class IteratorBasedJobProcessing {

    private static final Logger log = LoggerFactory.getLogger(IteratorBasedJobProcessing.class);

    @Resource
    private SessionContext sessionContext;

    /**
     * @return true when the run stopped on a stop request of the result's job instance
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public <T> boolean processItems(JobExecutionResultImpl result, SynchronizedIterator<T> iterator,
            BiConsumer<T, JobExecutionResultImpl> processSingleItemFunction,
            BiConsumer<List<T>, JobExecutionResultImpl> processMultipleItemFunction, Long batchSize,
            long nbThreads, long waitingMillis, boolean isProcessItemInNewTx, boolean isProcessMultipleItemsInNewTx) {

        Long jobInstanceId = result.getJobInstance() == null ? null : result.getJobInstance().getId();
        IteratorBasedJobProcessing self = sessionContext.getBusinessObject(IteratorBasedJobProcessing.class);
        int threads = (int) Math.max(1, nbThreads);
        long size = batchSize == null || batchSize < 1 ? 1 : batchSize;
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (int i = 0; i < threads; i++) {
                futures.add(executor.submit(() -> {
                    while (!BaseJobBean.isJobRequestedToStop(jobInstanceId)) {
                        List<T> batch = new ArrayList<>();
                        T item;
                        while (batch.size() < size && (item = iterator.next()) != null) {
                            batch.add(item);
                        }
                        if (batch.isEmpty()) {
                            return null;
                        }
                        if (processMultipleItemFunction != null) {
                            run(self, isProcessMultipleItemsInNewTx, () -> processMultipleItemFunction.accept(batch, result), result, batch.size());
                        } else {
                            for (T one : batch) {
                                run(self, isProcessItemInNewTx, () -> processSingleItemFunction.accept(one, result), result, 1);
                            }
                        }
                        if (waitingMillis > 0) {
                            Thread.sleep(waitingMillis);
                        }
                    }
                    return null;
                }));
                if (waitingMillis > 0) {
                    Thread.sleep(waitingMillis);
                }
            }
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        } catch (Exception e) {
            log.error("Item processing failed", e);
            result.registerError(e.getMessage());
        } finally {
            executor.shutdownNow();
        }
        return BaseJobBean.isJobRequestedToStop(jobInstanceId);
    }

    private static void run(IteratorBasedJobProcessing self, boolean newTx, Runnable work, JobExecutionResultImpl result, int nbItems) {
        try {
            if (newTx) {
                self.runInNewTransaction(work);
            } else {
                work.run();
            }
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            log.error("Item processing failed", e);
            result.registerError(cause.getMessage());
            result.addNbItemsProcessedWithError(nbItems);
        }
    }

    /** Runs the work in its own transaction, rolled back when the work fails. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void runInNewTransaction(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            sessionContext.setRollbackOnly();
            throw e;
        }
    }
}
