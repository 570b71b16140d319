/*
 * Holds shared helpers for consumption jobs. getJobParameter looks a code up in three places: job
 * parameters or custom fields, then runtime custom field values, then stored custom field values.
 * groupSubscriptionsSharingPds uses union-find to merge subscriptions that share a PDS, directly
 * or through a chain, into ordered groups. processSubscriptionGroups takes those groups and hands
 * them to IteratorBasedJobProcessing. One thread handles each group in order, while separate
 * groups run in parallel. An error is recorded when the run was not canceled but some groups did
 * not finish.
 */
package org.cyberix.admin.jobBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.admin.job.IteratorBasedJobProcessing;
import org.cyberix.admin.job.JobStopRequests;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

public abstract class AbstractConsoJobBean extends BaseJobBean {

    @Inject
    private IteratorBasedJobProcessing iteratorBasedJobProcessing;

    protected void clearStaleStopRequest(JobInstance jobInstance) {
        JobStopRequests.clearStaleStopRequest(jobInstance.getId());
    }

    /**
     * The first non-null value wins. A runtime value is consulted only when the parameter lookup
     * returns null.
     */
    protected Object getJobParameter(JobInstance jobInstance, String code) {
        Object value = getParamOrCFValue(jobInstance, code);
        if (value == null && jobInstance.getRunTimeCfValues() != null) {
            value = jobInstance.getRunTimeCfValues().getValue(code);
        }
        if (value == null && jobInstance.getCfValues() != null) {
            value = jobInstance.getCfValues().getValue(code);
        }
        return value;
    }

    protected <T> T getRequiredJobParameter(JobInstance jobInstance, String code, Class<T> type) {
        Object value = getJobParameter(jobInstance, code);
        if (value == null) {
            throw new IllegalStateException("Paramètre obligatoire " + code + " absent pour le job " + jobInstance.getCode());
        }
        // Numbers are widened for Long targets: an Integer 5 becomes 5L. Any other mismatch fails
        // in Class.cast with ClassCastException.
        if (type == Long.class && value instanceof Number) {
            return type.cast(((Number) value).longValue());
        }
        return type.cast(value);
    }

    // Les souscriptions d'un même groupe (liées par un PDS) sont traitées séquentiellement ;
    // les groupes sont répartis sur plusieurs threads.
    protected void processSubscriptionGroups(JobExecutionResultImpl jobExecutionResult,
            List<List<Long>> subscriptionGroups, String label,
            Consumer<Long> processSubscription, BiConsumer<Long, Exception> onSubscriptionError) {
        if (subscriptionGroups.isEmpty()) {
            return;
        }
        JobInstance jobInstance = jobExecutionResult.getJobInstance();
        // The thread count is capped by the number of groups. For example, nbRuns 8 with 3 groups
        // gives 3 threads.
        long nbThreads = Math.min(resolveNbRuns(jobInstance), subscriptionGroups.size());
        Object waitingMillisValue = getJobParameter(jobInstance, "waitingMillis");
        // A missing or non-numeric waitingMillis falls back to 0.
        long waitingMillis = waitingMillisValue instanceof Number ? ((Number) waitingMillisValue).longValue() : 0;
        log.info("{} : {} groupe(s) de souscriptions (PDS partagés regroupés) sur {} thread(s)",
                label, subscriptionGroups.size(), nbThreads);
        Long jobInstanceId = jobInstance.getId();
        AtomicInteger completedGroups = new AtomicInteger();
        // Subscriptions within a group run in list order. A failing subscription goes to
        // onSubscriptionError and the loop continues. A stop request returns early, so that group
        // is not counted in completedGroups.
        var processGroup = (BiConsumer<List<Long>, JobExecutionResultImpl>) (subscriptionIds, result) -> {
            for (Long subscriptionId : subscriptionIds) {
                if (isJobRequestedToStop(jobInstanceId)) {
                    return;
                }
                try {
                    processSubscription.accept(subscriptionId);
                } catch (Exception e) {
                    onSubscriptionError.accept(subscriptionId, e);
                }
            }
            completedGroups.incrementAndGet();
        };
        boolean canceled = iteratorBasedJobProcessing.processItems(jobExecutionResult, new SynchronizedIterator(subscriptionGroups), processGroup, null, null, nbThreads, waitingMillis, false, false);
        // For example, 10 groups with 7 completed records "3 groupe(s) ... non traité(s)". Groups
        // cut short by a stop request also count here whenever processItems did not report
        // cancellation.
        if (!canceled && completedGroups.get() != subscriptionGroups.size()) {
            jobExecutionResult.registerError(label + " incomplet : "
                    + (subscriptionGroups.size() - completedGroups.get()) + " groupe(s) de souscriptions non traité(s)");
        }
    }

    private long resolveNbRuns(JobInstance jobInstance) {
        Object nbRuns = getJobParameter(jobInstance, "nbRuns");
        // A missing, non-numeric or non-positive nbRuns falls back to the number of available
        // processors.
        long value = nbRuns instanceof Number ? ((Number) nbRuns).longValue() : -1;
        return value > 0 ? value : Runtime.getRuntime().availableProcessors();
    }

    /**
     * Each row holds a numeric subscription id at [0], a Date or null at [1], and a PDS string or
     * null at [2]. A repeated id keeps its first date. Each PDS remembers the first subscription
     * seen with it, and later ones are unioned with that subscription. If A and B share p1 and B
     * and C share p2, the result is one group {A, B, C}.
     */
    static List<List<Long>> groupSubscriptionsSharingPds(List<Object[]> rows) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        Map<Long, Long> subscriptionTimes = new HashMap<>();
        Map<String, Long> subscriptionByPds = new HashMap<>();
        for (Object[] row : rows) {
            Long subscriptionId = ((Number) row[0]).longValue();
            parents.putIfAbsent(subscriptionId, subscriptionId);
            // A null date maps to Long.MIN_VALUE, so such subscriptions sort first in their group.
            subscriptionTimes.putIfAbsent(subscriptionId, row[1] == null ? Long.MIN_VALUE : ((Date) row[1]).getTime());
            String pds = (String) row[2];
            if (pds != null) {
                Long otherSubscriptionId = subscriptionByPds.putIfAbsent(pds, subscriptionId);
                if (otherSubscriptionId != null) {
                    union(parents, subscriptionId, otherSubscriptionId);
                }
            }
        }
        Map<Long, List<Long>> groupsByRoot = new HashMap<>();
        // findRoot also flattens the parent chains here. Iterating the LinkedHashMap visits each
        // id once, in first-seen order.
        for (Long subscriptionId : parents.keySet()) {
            groupsByRoot.computeIfAbsent(findRoot(parents, subscriptionId), root -> new ArrayList<>()).add(subscriptionId);
        }
        // Within a group, subscriptions sort by ascending date, and equal dates sort by ascending
        // id.
        Comparator<Long> bySubscriptionDateThenId = Comparator.<Long>comparingLong(subscriptionTimes::get)
                .thenComparing(Comparator.naturalOrder());
        List<List<Long>> groups = new ArrayList<>(groupsByRoot.values());
        groups.forEach(group -> group.sort(bySubscriptionDateThenId));
        // Groups are then ordered by the id of their first member, that is, the earliest-dated
        // subscription.
        groups.sort(Comparator.comparing(group -> group.get(0)));
        return groups;
    }

    static int countSubscriptions(List<List<Long>> subscriptionGroups) {
        return subscriptionGroups.stream().mapToInt(List::size).sum();
    }

    /**
     * The first loop follows parent links up to the id that is its own parent. The second loop
     * points every id on that path straight at the root, which shortens later lookups.
     */
    private static Long findRoot(Map<Long, Long> parents, Long subscriptionId) {
        Long root = subscriptionId;
        while (!root.equals(parents.get(root))) {
            root = parents.get(root);
        }
        Long current = subscriptionId;
        while (!current.equals(root)) {
            Long next = parents.get(current);
            parents.put(current, root);
            current = next;
        }
        return root;
    }

    private static void union(Map<Long, Long> parents, Long firstSubscriptionId, Long secondSubscriptionId) {
        Long firstRoot = findRoot(parents, firstSubscriptionId);
        Long secondRoot = findRoot(parents, secondSubscriptionId);
        if (!firstRoot.equals(secondRoot)) {
            // The first root is attached under the second. There is no ranking, so path
            // compression in findRoot is what keeps chains short.
            parents.put(firstRoot, secondRoot);
        }
    }
}
