/*
 * Turns each file record supplied by the terminal service into a terminal report, creates the
 * listed terminals in work sets, and then bills the subscription for the declaration. execute
 * gives the parent iterator job two callbacks. initJobAndGetDataToProcess reads nbRuns and returns
 * the records. createOrUpdateTerminalsForCustomer then handles one record at a time. For each
 * record the terminal list is split using nbRuns, and each work set goes to
 * AsyncSelfDeclarationJobBean together with one shared error StringBuilder and two
 * per-subscription counter maps, which are read back for the file status once every future has
 * finished. nbRuns is instance state written during init, so init must run before any record is
 * processed.
 */
package org.cyberix.admin.job.selfdeclaration;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;

import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.selfdeclaration.async.AsyncSelfDeclarationJobBean;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.biztalk.response.BiztalkResponseDTO;
import org.cyberix.dto.biztalk.response.BusinessFeedback;
import org.cyberix.dto.biztalk.response.Detail;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.biztalk.BiztalkService;
import org.cyberix.service.invoice.InvoiceServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * isProcessItemInNewTx returns true, which asks the parent job to run each file record in its own
 * new transaction.
 */
@Stateless
public class SelfDeclarationJobBean extends IteratorBasedJobBean<CustomTableRecordDto> {

    private static final long serialVersionUID = -1117556720357725851L;
    @Inject
    private AsyncSelfDeclarationJobBean asyncSelfDeclarationJobBean;

    @Inject
    private TerminalService terminalService;
    @Inject
    private SubscriptionService subscriptionService;
    @Inject
    private SubscriptionApi subscriptionApi;
    @Inject
    private InvoiceServiceIngenico invoiceServiceIngenico;
    @Inject
    private BiztalkService biztalkService;

    @Inject
    private ServiceInstanceService serviceInstanceService;

    /**
     * Split count handed to SubListCreator for every record; it stays null until
     * initJobAndGetDataToProcess has run.
     */
    private Long nbRuns;

    /**
     * Runs with no transaction. Only the init and per-item callbacks are supplied; the three
     * trailing callbacks are passed as null.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {

        super.execute(jobExecutionResult, jobInstance,
                this::initJobAndGetDataToProcess,
                this::createOrUpdateTerminalsForCustomer, null, null, null);
    }

    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        // Falls back to 1 when neither a job parameter nor a custom field supplies nbRuns; the
        // cast requires the stored value to be a Long.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        // The value -1 means one work set per available processor, so on an eight-core host nbRuns
        // becomes 8.
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        return terminalService.initJobAndGetDataToProcess(true);
    }


    /**
     * Handles one file record in two stages: parse the file into a report, then check it, create
     * the terminals and charge the subscription. Both failure paths write the file status through
     * updateSlmFileStatus before throwing a business exception, so the record shows the failure
     * even though the item fails.
     */
    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {
        // Success flags shared with checkDataCoherence and updateSlmFileStatus; the error paths
        // add false to it.
        List<Boolean> completed = new ArrayList<>();
        StringBuilder errorHistory = new StringBuilder();
        Map<String, Integer> subscriptionKoMap = new HashMap<>();
        Map<String, Integer> subscriptionOkMap = new HashMap<>();

        ReportRequestDTO reportRequestDTO = null;
        // A missing value becomes the text "null" rather than null, so filenameLower is never null
        // and a missing name appears as null in reports and paths.
        String billingAccountCode = Objects.toString(customEntityInstance.getValues().get("billing_account_code"), "null");
        String filenameLower = Objects.toString(customEntityInstance.getValues().get("filename"), "null");

        try {
            // Locates the file from its name and billing account code, then builds the report DTO
            // that later supplies the terminals, month and date.
            reportRequestDTO = terminalService.generateJson(terminalService.getPathForSLMFile(filenameLower, billingAccountCode));
        } catch (Exception e) {
            completed.add(false);
            log.error(e.getMessage());
            String message = String.format("error to generate json from file %s %s",
                    filenameLower,
                    billingAccountCode
            );
            jobExecutionResult.addReport(message);
            // Parse failures skip every later step; only this status update and the report line
            // record them.
            terminalService.updateSlmFileStatus(completed, customEntityInstance, message + "\n" + errorHistory, subscriptionKoMap, subscriptionOkMap);
            throw new IngenicoBusinessException(message);
        }

        try {
            // Receives completed, errorHistory and subscriptionKoMap so that coherence problems
            // are recorded in the same places the workers use. It returns the terminals to create.
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherence(reportRequestDTO, true, completed, jobExecutionResult, errorHistory, subscriptionKoMap);
            List<Future<String>> futures = new ArrayList<>();
            SubListCreator<TerminalDTO> subListCreator = new SubListCreator<>(terminalDTOList, nbRuns.intValue());
            while (subListCreator.isHasNext()) {
                // Every work set gets the same errorHistory and maps, so all per-terminal outcomes
                // for this file end up in one place. The report's month and date are passed
                // unchanged to every terminal.
                futures.add(asyncSelfDeclarationJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, errorHistory, subscriptionKoMap, subscriptionOkMap,
                        reportRequestDTO.getMonth(), reportRequestDTO.getGidate()));
            }
            // Blocks until every work set has returned, so the maps and error history are complete
            // before the quantity update and the status write.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            // update quantity
            Subscription subscription = subscriptionService.findByCode(terminalDTOList.get(0).getSubscriptionCode());
            List<ServiceInstance> serviceInstanceList = subscription.getServiceInstances();
            // Takes the first service instance whose code contains SELF. Its quantity grows by the
            // full list size whatever the per-terminal outcome: quantity 5 with 3 terminals gives
            // 8.
            Optional<ServiceInstance> serviceInstance = serviceInstanceList.stream().filter(qt -> qt.getCode().contains("SELF")).findFirst();
            serviceInstance.get().setQuantity(serviceInstance.get().getQuantity().add(new BigDecimal(terminalDTOList.size())));
            serviceInstanceService.update(serviceInstance.get());

            ApplyOneShotChargeInstanceRequestDto oneShotChargeInstanceRequestDto = getShotChargeInstanceRequestDto(subscription);
            subscriptionApi.applyOneShotChargeInstance(oneShotChargeInstanceRequestDto);
            String messageReport = String.format("Processing file [%s] subscriptions: [%s]",
                    filenameLower == null ? "" : filenameLower,
                    TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap)
            );
            jobExecutionResult.addReport(messageReport);
            // Even on this path errorHistory can still hold per-terminal errors appended by the
            // workers.
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);
        } catch (Exception e) {
            // Adds false only when no flag exists yet, so flags already set by checkDataCoherence
            // are kept.
            if (completed.isEmpty()) {
                completed.add(false);
            }
            log.error(e.getMessage());
            log.error("Unexpected error", e);

            String messageReport = String.format("Error Processing file [%s] subscriptions: [%s]",
                    filenameLower == null ? "" : filenameLower,
                    TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap)
            );
            jobExecutionResult.addReport(messageReport);
            errorHistory.append("\n").append(e.getMessage());
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);
            // Rethrown after the status write so the parent job sees this item as failed.
            throw new IngenicoBusinessException(e.getMessage());
        }

    }


    /**
     * Builds a one-shot charge with quantity one, wallet creation requested and the operation date
     * set to now. The same computed amount is used both with and without tax.
     */
    private static ApplyOneShotChargeInstanceRequestDto getShotChargeInstanceRequestDto(Subscription subscription) {

        double billedAmount = calculateExceptionalCharge(subscription);
        ApplyOneShotChargeInstanceRequestDto oneShotChargeInstanceRequestDto = new ApplyOneShotChargeInstanceRequestDto();
        oneShotChargeInstanceRequestDto.setQuantity(BigDecimal.ONE);
        oneShotChargeInstanceRequestDto.setCreateWallet(true);
        oneShotChargeInstanceRequestDto.setOneShotCharge("OS_CH_SELF_DECLARATION");
        oneShotChargeInstanceRequestDto.setSubscription(subscription.getCode());
        oneShotChargeInstanceRequestDto.setAmountWithoutTax(BigDecimal.valueOf(billedAmount));
        oneShotChargeInstanceRequestDto.setAmountWithTax(BigDecimal.valueOf(billedAmount));
        oneShotChargeInstanceRequestDto.setOperationDate(new java.util.Date());
        return oneShotChargeInstanceRequestDto;
    }


    /**
     * Looks up the material codes for the invoice's seller, builds a payload, posts it and parses
     * the response body. Global status S stores the first feedback's internal reference as sent.
     * Any other status stores the first detail message of the first feedback as the error.
     */
    private void sendInvoiceToBiztalk(Invoice invoice, JobExecutionResultImpl jobExecutionResult) {
        Map<String, String> materialMap = biztalkService.getAllMaterialsFromSeller(invoice.getSeller(), jobExecutionResult);
        String biztalkPayload = biztalkService.createBiztalkPayload(invoice, materialMap, jobExecutionResult);
        HttpResponse httpResponse = biztalkService.sendPayloadToBiztalk(biztalkPayload);
        BiztalkResponseDTO biztalkResponseDTO = JobUtils.createBiztalkResponseDto(httpResponse.body().toString());

        if (biztalkResponseDTO.getGlobalStatus().equals("S")) {
            log.info("OK - The invoice {} has been sent to Biztalk. Biztalk Internal Reference is : {}", invoice.getId(),
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
            invoiceServiceIngenico.updateInvoiceSentStatus(invoice, biztalkPayload, biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
        } else {
            log.info("KO - The invoice {} has not been sent to Biztalk. Biztalk Internal Reference is : {}", invoice.getId(),
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
            invoiceServiceIngenico.updateInvoiceErrorStatus(invoice, biztalkPayload,
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getDetails().getDetail().get(0).getMessage());
        }
    }

    /**
     * Charge is the initial quantity times the unit amount times the months from now until the
     * billing account's next invoice date, as counted by DateUtils. Example: 3 × 10.0 × 4 months =
     * 120.0. A next invoice date in the current month gives whatever DateUtils returns for that
     * span.
     */
    private static double calculateExceptionalCharge(Subscription subscription) {
        Double unitAmount = getUnitAmount(subscription);
        Date nextInvoiceDate = subscription.getUserAccount().getBillingAccount().getNextInvoiceDate();
        LocalDateTime billingDate = LocalDateTime.now();
        LocalDateTime nextInvoiceLocalDate = DateUtils.toLocalDateTime(nextInvoiceDate);
        int monthBetween = DateUtils.getMonthBetween(billingDate, nextInvoiceLocalDate);

        // Requires the exact code PR_SELF_DECLARATION, while the quantity update matches any code
        // containing SELF. CF_SI_INITIAL_QUANTITY must be stored as a Long for the cast.
        ServiceInstance serviceInstance = subscription.getServiceInstances().stream().filter(qt -> qt.getCode().equals("PR_SELF_DECLARATION")).findFirst().get();
        long initialQuantity = (long) serviceInstance.getCfValues().getValue("CF_SI_INITIAL_QUANTITY");
        return initialQuantity * unitAmount * monthBetween;
    }

    /**
     * Reads attribute ZA01 from the subscription's first service instance only. When that
     * attribute is absent the unit amount is 0.0, which makes the whole charge zero.
     */
    private static Double getUnitAmount(Subscription subscription) {
        List<ServiceInstance> serviceInstanceList = subscription.getServiceInstances();
        Optional<AttributeInstance> attributeInstance = serviceInstanceList.get(0).getAttributeInstances().stream()
                .filter(qt -> qt.getAttribute().getCode().equals("ZA01")).findFirst();
        Double unitAmount = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0.0;
        return unitAmount;
    }

    /**
     * Each record gets its own transaction, so a record that throws does not share a transaction
     * with other records.
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        return true;
    }
}
