/*
 * Gathers the persistence services and the create, cancel, balance and debit operations that the
 * deposit strategies call on a security deposit for an advance on consumption. The constructor
 * looks each service up by its simple class name through the supplied resolver, so every method
 * can rely on them afterwards. Creating a deposit runs buildSecurityDeposit, which sizes it from
 * the service instance's configured attribute, then saveSecurityDeposit, which bills it through a
 * validated unpaid invoice and a recorded invoice. Balance reads and debits consider only LOCKED
 * or HOLD deposits of the wallet operation's subscription, and wallet operations are rewritten
 * with zero tax.
 */
package eec.epi.scripts.valo.avance;

import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.apiv2.securityDeposit.ImmutableSecurityDepositCancelInput;
import org.cyberix.apiv2.securityDeposit.SecurityDepositCancelInput;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.payments.OCCTemplate;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositOperationEnum;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.model.securityDeposit.SecurityDepositTransaction;
import org.cyberix.service.admin.impl.CurrencyService;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.ServiceSingleton;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.catalog.impl.TaxService;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.payments.impl.OCCTemplateService;
import org.cyberix.service.payments.impl.RecordedInvoiceService;
import org.cyberix.service.securityDeposit.impl.SecurityDepositService;
import org.cyberix.service.securityDeposit.impl.SecurityDepositTemplateService;
import org.cyberix.service.securityDeposit.impl.SecurityDepositTransactionService;

public class SecurityDepositUtility {
    /**
     * Attribute code on the service instance whose numeric value gives the deposit amount in
     * getConfiguredAmount.
     */
    public static final String MONTANT_DEPOT_GARANTIE_ATTRIBUT_CODE = "montant_avance_sur_consommation";
    public static final String PROD_DEPOT_GARANTIE_CODE = "PROD_AVANCE_SUR_CONSOMMATION";
    /**
     * Code of the OCC template used when generating the recorded invoice for a new deposit's
     * invoice.
     */
    private static final String OCC_TEMPLATE_DEB_SD_CODE = "DEB_SD";
    public static final String CURRENCY_CODE = "XPF";
    private final SecurityDepositService securityDepositService;
    private final ServiceSingleton serviceSingleton;
    private final ProviderService providerService;
    private final SecurityDepositTemplateService securityDepositTemplateService;
    private final InvoiceLineService invoiceLineService;
    private final InvoiceService invoiceService;
    private final CurrencyService currencyService;
    private final OCCTemplateService occTemplateService;
    private final RecordedInvoiceService recordedInvoiceService;
    private final WalletOperationService walletOperationService;
    private final TaxService taxService;
    private final SecurityDepositTransactionService securityDepositTransactionService;

    /**
     * The resolver must return, for each simple class name, an instance castable to that service
     * type, or the cast fails here at construction.
     */
    public SecurityDepositUtility(Function<String, PersistenceService> resolveService, ServiceSingleton serviceSingleton) {
        this.serviceSingleton = serviceSingleton;
        securityDepositService = (SecurityDepositService) resolveService.apply(SecurityDepositService.class.getSimpleName());
        providerService = (ProviderService) resolveService.apply(ProviderService.class.getSimpleName());
        securityDepositTemplateService = (SecurityDepositTemplateService) resolveService.apply(SecurityDepositTemplateService.class.getSimpleName());
        invoiceLineService = (InvoiceLineService) resolveService.apply(InvoiceLineService.class.getSimpleName());
        invoiceService = (InvoiceService) resolveService.apply(InvoiceService.class.getSimpleName());
        currencyService = (CurrencyService) resolveService.apply(CurrencyService.class.getSimpleName());
        occTemplateService = (OCCTemplateService) resolveService.apply(OCCTemplateService.class.getSimpleName());
        recordedInvoiceService = (RecordedInvoiceService) resolveService.apply(RecordedInvoiceService.class.getSimpleName());
        walletOperationService = (WalletOperationService) resolveService.apply(WalletOperationService.class.getSimpleName());
        taxService = (TaxService) resolveService.apply(TaxService.class.getSimpleName());
        securityDepositTransactionService = (SecurityDepositTransactionService) resolveService.apply(SecurityDepositTransactionService.class.getSimpleName());
    }

    /**
     * Marks the operation TREATED and strips every amount and tax to zero, then persists it.
     */
    public void resetWOToZero(WalletOperation walletOperation) {
        walletOperation.setStatus(WalletOperationStatusEnum.TREATED);
        walletOperation.setAmountWithTax(BigDecimal.ZERO);
        walletOperation.setAmountWithoutTax(BigDecimal.ZERO);
        walletOperation.setTax(taxService.getZeroTax());
        walletOperation.setTaxPercent(BigDecimal.ZERO);
        walletOperationService.update(walletOperation);
    }

    /**
     * Creates a deposit sized only by the configured attribute, with no carried-over amount added.
     */
    public SecurityDeposit createSecurityDeposit(WalletOperation walletOperation) throws ImportInvoiceException, InvoiceExistException {

        SecurityDepositTemplate defaultSDTemplate = this.securityDepositTemplateService.findByTemplateName("AVANCE_SUR_CONSOMMATION");

        // The current template count becomes the numeric suffix of the new deposit's code.
        SecurityDeposit securityDeposit = buildSecurityDeposit(walletOperation, defaultSDTemplate,
                this.securityDepositService.countPerTemplate(defaultSDTemplate), BigDecimal.ZERO);

        saveSecurityDeposit(defaultSDTemplate, securityDeposit);

        return securityDeposit;
    }
    /**
     * Steps run in order: bump the template's instance counter, build and validate the invoice,
     * add its line, number it, mark it UNPAID and persist it, then link it to the deposit before
     * the deposit is created, and finally record it under the DEB_SD template.
     */
    private void saveSecurityDeposit(SecurityDepositTemplate defaultSDTemplate, SecurityDeposit securityDeposit) throws InvoiceExistException, ImportInvoiceException {
        this.serviceSingleton.incrementSDTemplateInstanciationNumber(defaultSDTemplate);

        Invoice invoice = this.invoiceService.createBasicInvoiceFromSD(securityDeposit);
        InvoiceLine invoiceLine = new InvoiceLine();
        invoice.setStatus(InvoiceStatusEnum.VALIDATED);

        this.invoiceLineService.createInvoiceLineWithInvoiceAndSD(securityDeposit, invoice, invoiceLine);
        // Numbering happens after the line is added and before the unpaid status is set and the
        // invoice is updated.
        this.serviceSingleton.assignInvoiceNumber(invoice, true);
        invoice.setPaymentStatus(InvoicePaymentStatusEnum.UNPAID);
        this.invoiceService.update(invoice);

        securityDeposit.setSecurityDepositInvoice(invoice);

        // The deposit is persisted only once its invoice is attached, so the stored deposit always
        // references that invoice.
        this.securityDepositService.create(securityDeposit);

        OCCTemplate occTemplate = occTemplateService.findByCode(OCC_TEMPLATE_DEB_SD_CODE);
        this.recordedInvoiceService.generateRecordedInvoice(invoice, occTemplate);
    }
    /**
     * Assembles an unsaved VALIDATED deposit tied to the operation's billing account, its customer
     * account, seller, service instance and subscription.
     */
    private SecurityDeposit buildSecurityDeposit(WalletOperation walletOperation, SecurityDepositTemplate defaultSDTemplate, Long count, BigDecimal ExistingAmount) {
        SecurityDeposit securityDeposit = new SecurityDeposit();
        securityDeposit.setTemplate(defaultSDTemplate);
        // With a template named AVANCE_SUR_CONSOMMATION and a count of 4, the code is
        // AVANCE_SUR_CONSOMMATION-4.
        securityDeposit.setCode(defaultSDTemplate.getTemplateName() + "-" + count);
        // Amount is configured amount plus the carried-over amount, e.g. 1000 configured plus 250
        // existing gives 1250.
        securityDeposit.setAmount(getConfiguredAmount(walletOperation).add(ExistingAmount));
        securityDeposit.setStatus(SecurityDepositStatusEnum.VALIDATED);
        securityDeposit.setBillingAccount(walletOperation.getBillingAccount());
        securityDeposit.setCustomerAccount(walletOperation.getBillingAccount().getCustomerAccount());
        securityDeposit.setSeller(walletOperation.getSeller());
        securityDeposit.setServiceInstance(walletOperation.getServiceInstance());

        if (providerService.getProvider().getCode() != null) {
            Provider provider = providerService.findByCode(providerService.getProvider().getCode());
            securityDeposit.setCurrency(provider.getCurrency());
        }

        securityDeposit.setSubscription(walletOperation.getSubscription());
        securityDeposit.setCurrency(this.currencyService.findByCode("XPF"));

        return securityDeposit;
    }

    /**
     * Takes the first attribute instance whose attribute code matches and converts its double
     * value with BigDecimal.valueOf, so 1500 yields 1500.0; with no such attribute the amount is
     * zero.
     */
    public BigDecimal getConfiguredAmount(WalletOperation walletOperation) {
        return walletOperation.getServiceInstance().getAttributeInstances()
                .stream()
                .filter(at -> MONTANT_DEPOT_GARANTIE_ATTRIBUT_CODE.equals(at.getAttribute().getCode()))
                .findFirst()
                .map(attributeInstance -> BigDecimal.valueOf(attributeInstance.getDoubleValue()))
                .orElse(BigDecimal.ZERO);
    }

    /**
     * A null subscription stops processing with a business exception rather than listing deposits.
     */
    public List<SecurityDeposit> getSubscriptionSecurityDeposits(Subscription subscription) {
        if(subscription == null ){
            throw new ScriptBusinessException("Souscription absente de l'opération");
        }

        // Filters the deposit list on the subscription's id through the pagination filter map.
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(Map.of("subscription.id", subscription.getId()));
        return securityDepositService.list(paginationConfiguration);
    }

    /**
     * Cancels only the subscription's VALIDATED deposits, all with the same replacement reason;
     * deposits in other statuses are left as they are.
     */
    public void cancelExistingSecurityDeposit(Subscription subscription) {
        List<SecurityDeposit> subscriptionSecurityDeposits = getSubscriptionSecurityDeposits(subscription);
        SecurityDepositCancelInput securityDepositCancelInput = ImmutableSecurityDepositCancelInput.builder().cancelReason("Replaced by recent security deposit").build();
        subscriptionSecurityDeposits
                .stream()
                .filter(sd -> SecurityDepositStatusEnum.VALIDATED.equals(sd.getStatus()))
                .map(BaseEntity::getId)
                .forEach(id -> securityDepositService.cancel(id, securityDepositCancelInput));
    }

    /**
     * Same flow as createSecurityDeposit, but an existing amount can be folded into the new
     * deposit; an empty Optional adds zero.
     */
    public SecurityDeposit createSecurityDepositWithExistingAmount(WalletOperation walletOperation, Optional<BigDecimal> existingSDAmount) throws ImportInvoiceException, InvoiceExistException {

        SecurityDepositTemplate defaultSDTemplate = this.securityDepositTemplateService.findByTemplateName("AVANCE_SUR_CONSOMMATION");

        SecurityDeposit securityDeposit = buildSecurityDeposit(walletOperation, defaultSDTemplate,
                this.securityDepositService.countPerTemplate(defaultSDTemplate), existingSDAmount.orElse(BigDecimal.ZERO));

        saveSecurityDeposit(defaultSDTemplate, securityDeposit);

        return securityDeposit;

    }

    /**
     * Sums current balances of the subscription's LOCKED and HOLD deposits; with none, the result
     * is zero.
     */
    public BigDecimal getCurrentSDsBalance(WalletOperation walletOperation){
        List<SecurityDeposit> subscriptionSecurityDeposits = getSubscriptionSecurityDeposits(walletOperation.getSubscription());
        return subscriptionSecurityDeposits
                .stream()
                .filter(sd -> SecurityDepositStatusEnum.LOCKED.equals(sd.getStatus()) || SecurityDepositStatusEnum.HOLD.equals(sd.getStatus()))
                .map(SecurityDeposit::getCurrentBalance)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Rewrites the operation as a single open unit of the given amount with zero tax, so the
     * amounts with and without tax are equal.
     */
    public void saveWalletWithAmount(WalletOperation walletOperation, BigDecimal amount) {
        walletOperation.setAmountWithTax(amount);
        walletOperation.setAmountWithoutTax(amount);
        walletOperation.setQuantity(BigDecimal.ONE);
        walletOperation.setStatus(WalletOperationStatusEnum.OPEN);
        walletOperation.setTax(taxService.getZeroTax());
        walletOperation.setTaxPercent(BigDecimal.ZERO);
        walletOperationService.update(walletOperation);
    }

    /**
     * Only LOCKED or HOLD deposits with a non-negative current balance take part, sorted from
     * largest to smallest balance.
     */
    public void subtractAmountFromExistingBalance(WalletOperation walletOperation, BigDecimal amountToBeSubtracted) {
        BigDecimal subtractedAmount = BigDecimal.ZERO;
        List<SecurityDeposit> subscriptionSecurityDeposits = getSubscriptionSecurityDeposits(walletOperation.getSubscription());

        List<SecurityDeposit> sortedSecurityDeposits = subscriptionSecurityDeposits.stream()
                .filter(sd -> SecurityDepositStatusEnum.LOCKED.equals(sd.getStatus()) || SecurityDepositStatusEnum.HOLD.equals(sd.getStatus()))
                .filter(sd -> sd.getCurrentBalance().compareTo(BigDecimal.ZERO) >= 0)
                .sorted(Comparator.comparing(SecurityDeposit::getCurrentBalance).reversed())
                .collect(Collectors.toList());

        // Debit the deposits, largest balance first, until the requested amount is covered
        for (SecurityDeposit securityDeposit : sortedSecurityDeposits) {
            // Each step takes the smaller of the deposit's balance and what is still owed; with
            // balances 300, 200 and 100 and an amount of 450, it debits 300 then 150 and stops,
            // leaving the third untouched.
            BigDecimal remainingAmount = amountToBeSubtracted.subtract(subtractedAmount);
            BigDecimal currentSubAmount = securityDeposit.getCurrentBalance().min(remainingAmount);
            subtractedAmount = subtractedAmount.add(currentSubAmount);
            // One debit transaction is recorded per deposit reached, even when its share is zero.
            this.securityDepositTransactionService.create(getSecurityDepositTransaction(securityDeposit, currentSubAmount));
            // compareTo ignores scale, so 450 and 450.00 count as covered; if the balances total
            // less than the amount, the loop ends with every deposit drained and the rest
            // uncovered.
            if(amountToBeSubtracted.compareTo(subtractedAmount) == 0 ) {
                break;
            }
        }
    }

    /**
     * Builds a DEBIT transaction of the given amount dated now, tagged as a deposit refund
     * operation and carrying no account operation.
     */
    private static SecurityDepositTransaction getSecurityDepositTransaction(SecurityDeposit securityDeposit, BigDecimal currentSubAmount) {
        SecurityDepositTransaction securityDepositTransaction = new SecurityDepositTransaction();
        securityDepositTransaction.setAmount(currentSubAmount);
        securityDepositTransaction.setTransactionCategory(OperationCategoryEnum.DEBIT);
        securityDepositTransaction.setTransactionDate(new Date());
        securityDepositTransaction.setOperation(SecurityDepositOperationEnum.REFUND_SECURITY_DEPOSIT);
        securityDepositTransaction.setSecurityDeposit(securityDeposit);
        securityDepositTransaction.setAccountOperation(null);
        return securityDepositTransaction;
    }
}
