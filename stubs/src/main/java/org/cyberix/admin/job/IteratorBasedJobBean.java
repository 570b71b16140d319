/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.inject.Inject;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

/**
 * A job bean that works through the items an init function gives: nbRuns threads, waitingMillis
 * between launches, batchSize items per batch when a batch function is given, one transaction per
 * item or batch. Each item or batch counts as a success or an error.
 */
public abstract class IteratorBasedJobBean<T> extends BaseJobBean {

    @Inject
    protected IteratorBasedJobProcessing iteratorBasedJobProcessing;

    /** Does the job's work and fills the result. */
    public abstract void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance);

    /** Whether each item is processed in its own transaction. */
    protected boolean isProcessItemInNewTx() {
        return true;
    }

    protected void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction,
            BiConsumer<T, JobExecutionResultImpl> processSingleItemFunction,
            Consumer<JobExecutionResultImpl> closeFunction, Consumer<JobExecutionResultImpl> finalizeFunction) {
        execute(jobExecutionResult, jobInstance, initFunction, null, processSingleItemFunction, null, null, closeFunction, finalizeFunction);
    }

    protected void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction,
            BiConsumer<T, JobExecutionResultImpl> processSingleItemFunction,
            Function<JobExecutionResultImpl, Boolean> hasMoreFunction,
            Consumer<JobExecutionResultImpl> closeFunction, Consumer<JobExecutionResultImpl> finalizeFunction) {
        execute(jobExecutionResult, jobInstance, initFunction, null, processSingleItemFunction, null, hasMoreFunction, closeFunction, finalizeFunction);
    }

    @SuppressWarnings("unchecked")
    protected void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction,
            Consumer<JobExecutionResultImpl> initFunctionForAThread,
            BiConsumer<T, JobExecutionResultImpl> processSingleItemFunction,
            BiConsumer<List<T>, JobExecutionResultImpl> processMultipleItemFunction,
            Function<JobExecutionResultImpl, Boolean> hasMoreFunction,
            Consumer<JobExecutionResultImpl> closeFunction, Consumer<JobExecutionResultImpl> finalizeFunction) {

        Optional<Iterator<T>> items = initFunction.apply(jobExecutionResult);
        if (items.isPresent()) {
            long nbRuns = ((Number) getParamOrCFValue(jobInstance, "nbRuns", -1L)).longValue();
            if (nbRuns < 1) {
                nbRuns = Runtime.getRuntime().availableProcessors();
            }
            long waitingMillis = ((Number) getParamOrCFValue(jobInstance, "waitingMillis", 0L)).longValue();
            Long batchSize = processMultipleItemFunction == null ? null : ((Number) getParamOrCFValue(jobInstance, "batchSize", 100L)).longValue();
            Iterator<T> iterator = items.get();
            SynchronizedIterator<T> synchronizedIterator = iterator instanceof SynchronizedIterator ? (SynchronizedIterator<T>) iterator
                    : new SynchronizedIterator<>(iterator);
            BiConsumer<T, JobExecutionResultImpl> single = processSingleItemFunction == null ? null : (item, result) -> {
                if (initFunctionForAThread != null) {
                    initFunctionForAThread.accept(result);
                }
                processSingleItemFunction.accept(item, result);
                result.registerSucces();
            };
            BiConsumer<List<T>, JobExecutionResultImpl> multiple = processMultipleItemFunction == null ? null : (batch, result) -> {
                if (batch.size() == 1 && processSingleItemFunction != null) {
                    processSingleItemFunction.accept(batch.get(0), result);
                } else {
                    processMultipleItemFunction.accept(batch, result);
                }
                result.addNbItemsCorrectlyProcessed(batch.size());
            };
            iteratorBasedJobProcessing.processItems(jobExecutionResult, synchronizedIterator, single, multiple, batchSize, nbRuns, waitingMillis, isProcessItemInNewTx(), true);
        }
        if (closeFunction != null) {
            closeFunction.accept(jobExecutionResult);
        }
        if (finalizeFunction != null) {
            finalizeFunction.accept(jobExecutionResult);
        }
    }
}
