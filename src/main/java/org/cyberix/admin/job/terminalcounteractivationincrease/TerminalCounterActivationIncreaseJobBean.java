/*
 * Starts a job that processes the admissible self subscriptions in parallel work sets. It reads
 * the run count from a job parameter or custom field, gets the self subscription ids, and narrows
 * them to the admissible ones. SubListCreator then splits those ids into work sets, and each set
 * goes to one async bean call.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.admin.job.terminalcounteractivationincrease.async.AsyncTerminalCounterActivationJobBean;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;

@Stateless
public class TerminalCounterActivationIncreaseJobBean extends BaseJobBean {


    /**
     * Held on the bean and overwritten at the start of each execute call.
     */
    private Long nbRuns;

    @Inject
    private SubscriptionServiceIngenico subscriptionServiceIngenico;
    @Inject
    private AsyncTerminalCounterActivationJobBean asyncTerminalCounterActivationJobBean;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(JobExecutionResultImpl jobExecutionResult , JobInstance jobInstance) {

        // Uses 1 when neither the parameter nor the custom field is set; the value must be a Long
        // for the cast to succeed.
        this.nbRuns = (Long) getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);

        // -1 means one run per available processor, so a machine reporting 8 processors gets 8.
        if (nbRuns == -1L)
            nbRuns = Long.valueOf(Runtime.getRuntime().availableProcessors());

        //Get self subscriptions
        List<Long> selfSubscriptionIdList = subscriptionServiceIngenico.findSelfSubscription();

        //Get subscription admissible
        List<Long> admissibleSubscriptionIdList = subscriptionServiceIngenico.getAdmissibleSubscriptionId(selfSubscriptionIdList);


        List<Future<String>> futures = new ArrayList<>();
        // The run count is cast to int for SubListCreator.
        SubListCreator subListCreator = new SubListCreator(admissibleSubscriptionIdList, (int) nbRuns.longValue());

        // Each work set from getNextWorkSet becomes one launchAndForget call, and all calls share
        // the same execution result.
        while (subListCreator.isHasNext()) {
            futures.add(asyncTerminalCounterActivationJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult));
        }

    }
}
