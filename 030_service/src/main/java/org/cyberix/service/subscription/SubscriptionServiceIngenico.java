/*
 * Finds subscription ids with native SQL over the billing tables and filters them for the
 * self-service terminal increment. Two finders return the ids of subscriptions that have a service
 * instance with a given code, one of them also requiring a non-zero quantity. Each converts the
 * BigInteger ids from the driver into Long. getAdmissibleSubscriptionId takes such a list and
 * keeps the subscriptions whose first active terminal has a last active period equal to the start
 * date of the subscription's last wallet operation. findByInvoice resolves the subscription
 * reached from an invoice through its rated transactions.
 */
package org.cyberix.service.subscription;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.model.Terminal;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

@Stateless
public class SubscriptionServiceIngenico extends PersistenceService<Subscription> {

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private WalletOperationServiceIngenico walletOperationServiceIngenico;

    @Inject
    private TerminalService terminalService;

    /**
     * Has no DISTINCT, so a subscription with several PR_SELF_DECLARATION instances yields one id
     * per matching instance.
     */
    private static final String FIND_SELF_SUBSCRIPTION = "SELECT bs.id " +
            "FROM billing_subscription bs " +
            "JOIN billing_service_instance bsi on bsi.subscription_id = bs.id " +
            "WHERE bsi.code = 'PR_SELF_DECLARATION' ";

    /**
     * Instances whose quantity is zero are excluded, so a subscription whose only PR_SLM_SERVER
     * instance has quantity 0 is not returned.
     */
    private static final String FIND_SLM_SUBSCRIPTION = "SELECT bs.id " +
            "FROM billing_subscription bs " +
            "JOIN billing_service_instance bsi on bsi.subscription_id = bs.id " +
            "WHERE bsi.code = 'PR_SLM_SERVER' AND bsi.quantity != 0";

    /**
     * The text ends at "bi.id = " and the caller appends the invoice id. DISTINCT collapses the
     * many rated transactions of one subscription into a single row.
     */
    private static final String FIND_SUBSCRIPTION_BY_INVOICE = "SELECT DISTINCT bs.id\n" +
            "FROM billing_subscription bs\n" +
            "JOIN billing_rated_transaction brt ON bs.id= brt.subscription_id\n" +
            "JOIN billing_invoice bi ON bi.id=brt.invoice_id\n" +
            "WHERE bi.id = ";

    public List<Long> findSelfSubscription() {
        List<Long> resultList;
        try {
            // The native query yields each id as a BigInteger, which is narrowed to long. The
            // outer cast to List<Long> is unchecked.
            resultList = (List<Long>) getEntityManager()
                    .createNativeQuery(FIND_SELF_SUBSCRIPTION)
                    .getResultList()
                    .stream()
                    .map(bigInt -> ((BigInteger) bigInt).longValue())
                    .collect(Collectors.toList());
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
        return resultList;
    }

    public List<Long> findSLMSubscription() {
        List<Long> resultList;
        try {
            resultList = (List<Long>) getEntityManager()
                    .createNativeQuery(FIND_SLM_SUBSCRIPTION)
                    .getResultList()
                    .stream()
                    .map(bigInt -> ((BigInteger) bigInt).longValue())
                    .collect(Collectors.toList());
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
        return resultList;
    }

    /**
     * This Filter is to collect subscription that contains at least a active terminal to enter in the self service increment process.
     *
     * @param selfSubscriptionIdList
     * @return subscription that contains at least an active terminal
     */
    public List<Long> getAdmissibleSubscriptionId(List<Long> selfSubscriptionIdList) {
        // Ids are kept in input order, and an id given twice is checked and added twice.
        List<Long> admissibleIds = new ArrayList<>();
        for (Long subscriptionId : selfSubscriptionIdList) {
            Subscription subscription = subscriptionService.findById(subscriptionId);
            WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);
            Terminal terminal = terminalService.findFirstActiveBySubscription(subscription);
            // A null terminal short-circuits before its period is read. Otherwise the terminal's
            // last active period must equal the last wallet operation's start date exactly, by
            // equals.
            if (null != terminal && terminal.getLastActivePeriod().equals(lastWo.getStartDate())) {
                admissibleIds.add(subscriptionId);
            } else {
                log.info("subscription {} not admissible for terminal increment", subscription.getCode());
            }
        }
        return admissibleIds;
    }

    public BigInteger findByInvoice(Invoice invoice) {
        BigInteger resultId;
        try {
            // getSingleResult expects one row, since DISTINCT leaves one per subscription. With no
            // row the method returns null instead of an id.
            resultId = (BigInteger) getEntityManager()
                    .createNativeQuery(FIND_SUBSCRIPTION_BY_INVOICE + invoice.getId())
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
        return resultId;
    }
}
