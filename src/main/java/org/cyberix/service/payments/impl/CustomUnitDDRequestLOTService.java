/*
 * Sorts account operations into direct-debit request lots and then creates the payments or refunds
 * of one lot. unitSDDCreateDdRequestLots builds a composite key from the seller key, the amount's
 * position against a limit and the IBAN's EEA or non-EEA type. It asks CustomDDRequestLOTService
 * for a new lot the first time each key appears. createPaymentsOrRefundsForDDRequestLot later
 * splits a lot's items into work sets, hands each set to the asynchronous payment creator and
 * waits for all of them. It then sets the lot's paymentCreated flag, which makes any second call
 * on the same lot throw.
 */
package org.cyberix.service.payments.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.CustomUnitSepaDirectDebitAsync;
import org.cyberix.admin.sepa.util.PaymentSDDUtil;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.billing.BankCoordinates;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDPaymentMethod;
import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.DDRequestLotOp;
import org.cyberix.service.base.PersistenceService;

/**
 * Additional {@link DDRequestLOT} feature
 **/
@Stateless
public class CustomUnitDDRequestLOTService extends PersistenceService<DDRequestLOT> {

    /**
     * Joins the seller key, limit prefix and IBAN prefix into the grouping key, and the last two
     * into the lot filename suffix.
     */
    public static final String SEPARATOR = "_";

    @Inject
    private CustomUnitSepaDirectDebitAsync customUnitSepaDirectDebitAsync;
    @Inject
    private CustomDDRequestLOTService customDDRequestLOTService;
    @Inject
    private PaymentSDDUtil paymentSDDUtil;

    /**
     * Create {@link DDRequestLOT} by grouping {@link AccountOperation} which have the same seller, the same position
     * relative to the amount limit (below or above) and the same IBAN type (in or out of EU)
     *
     * @param result              {@link JobExecutionResultImpl}
     * @param ddRequestBuilder    {@link DDRequestBuilder}
     * @param ddrequestLotOp      {@link DDRequestLotOp}
     * @param listAoToPay         {@link List} of {@link AccountOperation}
     * @param sellerKey           {@link String} of rum
     * @param outOfUECountryCodes out-of-EU country codes
     * @param amountLimit         amount limit threshold
     * @return {@link Map} of {@link DDRequestLOT} and corresponding {@link List} of {@link AccountOperation}
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED)
    public Map<DDRequestLOT, List<AccountOperation>> unitSDDCreateDdRequestLots(JobExecutionResultImpl result, DDRequestBuilder ddRequestBuilder,
                                                                                DDRequestLotOp ddrequestLotOp, List<AccountOperation> listAoToPay,
                                                                                String sellerKey, List<String> outOfUECountryCodes, BigDecimal amountLimit) {

        // Keyed by the composite string, so each distinct combination maps to exactly one lot. The
        // LinkedHashMap returns lots in the order their key first occurred in listAoToPay. An
        // empty input list gives an empty map and creates no lot.
        Map<String, DDRequestLOT> ddRequestLotsByGroupingCriteria = new HashMap<>();
        Map<DDRequestLOT, List<AccountOperation>> accountOperationByLot = new LinkedHashMap<>();

        for (AccountOperation accountOperation : listAoToPay) {
            // The amount is compared with the limit: with a limit of 10000, 9999.99 gives
            // BELOW-LIMIT, while exactly 10000 gives ABOVE-LIMIT. A null unmatching amount also
            // counts as ABOVE-LIMIT.
            final String limitPrefix = paymentSDDUtil.getLimitPrefix(accountOperation.getUnMatchingAmount(), amountLimit);
            // getIban yields an empty string when there is no usable direct-debit IBAN. An empty
            // IBAN starts with no non-empty country code, so such operations fall into the EEA
            // group.
            final String ibanTypePrefix = paymentSDDUtil.getIbanTypePrefix(getIban(accountOperation.getCustomerAccount()), outOfUECountryCodes);
            // Example: seller key S1, amount below the limit and an in-EU IBAN give the key
            // S1_BELOW-LIMIT_EEA.
            final String compositeKey = sellerKey + SEPARATOR + limitPrefix + SEPARATOR + ibanTypePrefix;

            if (ddRequestLotsByGroupingCriteria.containsKey(compositeKey)) {
                DDRequestLOT ddRequestLOT = ddRequestLotsByGroupingCriteria.get(compositeKey);
                accountOperationByLot.get(ddRequestLOT).add(accountOperation);
            } else {
                // A lot is requested only on the first occurrence of a key. Its filename suffix,
                // such as ABOVE-LIMIT_non-EEA, carries the two prefixes but not the seller key.
                DDRequestLOT ddRequestLOT = customDDRequestLOTService.createDDRequestLotByFilenameSuffix(ddrequestLotOp, ddRequestBuilder, result, limitPrefix + SEPARATOR + ibanTypePrefix);
                ddRequestLotsByGroupingCriteria.put(compositeKey, ddRequestLOT);
                accountOperationByLot.put(ddRequestLOT, new ArrayList<>());
                accountOperationByLot.get(ddRequestLOT).add(accountOperation);
            }
        }

        return accountOperationByLot;
    }

    /**
     * Create Payment/refunds for {@link DDRequestLOT}
     *
     * @param ddRequestLOT   {@link DDRequestLOT}
     * @param nbRuns         Number of threads
     * @param waitingMillis  Waiting time between threads
     * @param result         {@link JobExecutionResultImpl}
     */
    public void createPaymentsOrRefundsForDDRequestLot(DDRequestLOT ddRequestLOT, Long nbRuns, Long waitingMillis, JobExecutionResultImpl result) {
        // Reloads the lot so the paymentCreated check reads its current state rather than the
        // state of the passed instance.
        ddRequestLOT = refreshOrRetrieve(ddRequestLOT);

        if (ddRequestLOT.isPaymentCreated()) {
            throw new BusinessException("Payment Already created.");
        }
        // The lot's request items are divided by SubListCreator using nbRuns. nbRuns and
        // waitingMillis are unboxed here and below, so both must be non-null.
        SubListCreator subListCreator = new SubListCreator(ddRequestLOT.getDdrequestItems(), nbRuns.intValue());
        List<Future<String>> futures = new ArrayList<>();
        while (subListCreator.isHasNext()) {
            // Each work set is launched asynchronously, and the pause spaces out the launches. An
            // interrupt during the pause is only logged, and the loop keeps submitting.
            futures.add(customUnitSepaDirectDebitAsync.launchAndForgetPaymentCreation(subListCreator.getNextWorkSet(), result));
            try {
                Thread.sleep(waitingMillis);
            } catch (InterruptedException e) {
                log.error("", e);
            }
        }
        // Blocks until every launched set has finished. An interrupt restores the thread's
        // interrupt flag, records the error and throws, so the lot is left unflagged. A failed set
        // only records its cause's message, and the loop moves on to the next future.
        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                if (result != null) {
                    result.registerError("Interrupted while waiting for payment creation");
                    result.addReport("Interrupted while waiting for payment creation");
                }
                log.error("Interrupted while waiting for async method", e);
                throw new BusinessException("Interrupted while waiting for payment creation");
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (result != null) {
                    result.registerError(cause.getMessage());
                    result.addReport(cause.getMessage());
                }
                log.error("Failed to execute async method", cause);
            }
        }
        // Reloaded again after the asynchronous work before the flag is set. The flag is set even
        // when some work sets reported failures above.
        ddRequestLOT = refreshOrRetrieve(ddRequestLOT);
        ddRequestLOT.setPaymentCreated(true);
        super.update(ddRequestLOT);
    }

    /**
     * customerAccount must be non-null. A preferred method that is null or not a DDPaymentMethod
     * fails the instanceof test. That case, missing bank coordinates and a blank IBAN all return
     * an empty string.
     */
    private String getIban(CustomerAccount customerAccount) {
        if (customerAccount.getPreferredPaymentMethod() instanceof DDPaymentMethod) {
            DDPaymentMethod paymentMethod = (DDPaymentMethod) customerAccount.getPreferredPaymentMethod();
            return Optional.ofNullable(paymentMethod.getBankCoordinates())
                    .map(BankCoordinates::getIban)
                    .filter(StringUtils::isNotBlank)
                    .orElse("");
        }
        return "";
    }
}
