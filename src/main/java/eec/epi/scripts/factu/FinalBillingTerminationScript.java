/*
 * Turns a triggering wallet operation into a final credit settlement for the positive
 * security-deposit balances of its subscription. execute reloads the operation and collects the
 * subscription's deposits whose current balance is above zero. Only when there is at least one, it
 * sums those balances and creates and persists a one-line validated invoice carrying the negated
 * sum. It then commits, numbers the invoice and generates its recorded invoice. Only after all of
 * that does it refund each deposit and mark the wallet operation treated with zero amounts and
 * zero tax. The fields hold only service lookups, and the invoice, its line and the deposit list
 * are passed from method to method.
 */
package eec.epi.scripts.factu;

import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.InvoiceLineTaxModeEnum;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.billing.WalletOperationStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositOperationEnum;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.billing.impl.ServiceSingleton;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.billing.impl.article.AccountingArticleService;
import org.cyberix.service.catalog.impl.TaxService;
import org.cyberix.service.payments.impl.RecordedInvoiceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.securityDeposit.impl.SecurityDepositService;

/**
 * Script for final billing termination.
 * <p>
 * This script is triggered by a wallet operation. When the subscription has security deposits with a positive
 * balance, it creates a validated credit invoice for their total balance, refunds the security deposits and resets
 * the wallet operation to zero.
 */
@Stateless
public class FinalBillingTerminationScript extends Script {

    /**
     * Invoice type code handed to invoiceTypeService.getDefaultType when the credit invoice is
     * built.
     */
    private static final String OCC_TEMPLATE_TYPE_COM = "COM";

    /**
     * Each service is resolved by its simple class name through getServiceInterface when the
     * script instance is constructed, and every one of them is used on the execute path.
     */
    private final TaxService taxService = (TaxService) getServiceInterface(TaxService.class.getSimpleName());
    private final InvoiceService invoiceService = (InvoiceService) getServiceInterface(InvoiceService.class.getSimpleName());
    private final InvoiceLineService invoiceLineService = (InvoiceLineService) getServiceInterface(InvoiceLineService.class.getSimpleName());
    private final SecurityDepositService securityDepositService = (SecurityDepositService) getServiceInterface(SecurityDepositService.class.getSimpleName());
    private final AccountingArticleService accountingArticleService = (AccountingArticleService) getServiceInterface(AccountingArticleService.class.getSimpleName());
    private final WalletOperationService walletOperationService = (WalletOperationService) getServiceInterface(WalletOperationService.class.getSimpleName());
    private final ServiceSingleton serviceSingleton = (ServiceSingleton) getServiceInterface(ServiceSingleton.class.getSimpleName());
    private final InvoiceTypeService invoiceTypeService = (InvoiceTypeService) getServiceInterface(InvoiceTypeService.class.getSimpleName());
    private final RecordedInvoiceService recordedInvoiceService = (RecordedInvoiceService) getServiceInterface(RecordedInvoiceService.class.getSimpleName());

    /**
     * Executes the script.
     *
     * @param context The context variables.
     * @throws BusinessException if the execution fails.
     */
    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        // The context entity must be a WalletOperation, otherwise this cast throws
        // ClassCastException before anything is written.
        WalletOperation walletOperation = (WalletOperation) context.get(Script.CONTEXT_ENTITY);
        walletOperationService.refreshOrRetrieve(walletOperation);

        // A wallet operation without a subscription throws ScriptBusinessException here, before
        // any invoice or refund work.
        List<SecurityDeposit> relatedSDsWithCurrentBalance = getRelatedSDsWithCurrentBalance(walletOperation.getSubscription());
        // With no positive-balance deposit nothing happens at all: no invoice is created and the
        // wallet operation is left as it was.
        if(!relatedSDsWithCurrentBalance.isEmpty()) {
            // Example: balances 120.00 and 30.50 give 150.50, and the invoice and its line then
            // carry -150.50.
            BigDecimal totalSDsCurrentBalance = sumCurrentBalances(relatedSDsWithCurrentBalance);

            Invoice decompteInvoice = createInvoice(relatedSDsWithCurrentBalance, totalSDsCurrentBalance, walletOperation);
            // The invoice and its line are committed before the invoice is numbered and before its
            // recorded invoice is generated.
            invoiceService.commit();

            serviceSingleton.assignInvoiceNumber(decompteInvoice, true);

            // Any failure here is rethrown as BusinessException, so the refunds and the wallet
            // reset below are not reached.
            try {
                recordedInvoiceService.generateRecordedInvoice(decompteInvoice, null);
            } catch (Exception e) {
                throw new BusinessException(e);
            }

            // Refunds run only after the credit invoice exists; if one refund throws, the deposits
            // after it in the list are not processed and the wallet operation is not reset.
            refundSDs(relatedSDsWithCurrentBalance);
            resetWOToZero(walletOperation);
        }
    }

    /**
     * Creates a plain invoice with a single invoice line adjusting the subscription.
     *
     * @param relatedSDsWithCurrentBalance The security deposits with a positive balance.
     * @param totalSDsCurrentBalance The amount to adjust.
     * @param walletOperation The wallet operation that triggered the script.
     * @return The created invoice.
     */
    private Invoice createInvoice(List<SecurityDeposit> relatedSDsWithCurrentBalance, BigDecimal totalSDsCurrentBalance, WalletOperation walletOperation) {
        // The list is never empty here because execute checks it first; the first deposit supplies
        // the seller and a billing account that is replaced further down.
        Invoice decompteInvoice = initInvoice(relatedSDsWithCurrentBalance.get(0), totalSDsCurrentBalance);

        decompteInvoice.setInvoiceType(invoiceTypeService.getDefaultType(OCC_TEMPLATE_TYPE_COM));

        // The line is created and persisted before the invoice itself is persisted.
        InvoiceLine newInvoiceLine = createInvoiceLine(decompteInvoice, totalSDsCurrentBalance, walletOperation.getSubscription());
        decompteInvoice.setInvoiceLines(List.of(newInvoiceLine));

        // These setters replace the positive amounts set by initInvoice with the negated total
        // (150.50 becomes -150.50), which turns the invoice into a credit; amountTax stays zero,
        // so the amounts with and without tax are equal.
        decompteInvoice.setAmountWithoutTax(totalSDsCurrentBalance.negate());
        decompteInvoice.setAmountWithTax(totalSDsCurrentBalance.negate());
        decompteInvoice.setRawAmount(totalSDsCurrentBalance.negate());
        decompteInvoice.setNetToPay(totalSDsCurrentBalance.negate());
        // The wallet operation's billing account overrides the one taken from the first deposit.
        decompteInvoice.setBillingAccount(walletOperation.getBillingAccount());
        // The invoice skips the NEW status set by initInvoice and is stored directly as VALIDATED,
        // with any rejection rule and reason cleared.
        decompteInvoice.setStatus(InvoiceStatusEnum.VALIDATED);
        decompteInvoice.setRejectedByRule(null);
        decompteInvoice.setRejectReason(null);

        invoiceService.create(decompteInvoice);

        // Inclure la facture créée sur la ligne de facture après la persistance de la facture
        decompteInvoice.getInvoiceLines().forEach(invoiceLine -> invoiceLine.setInvoice(decompteInvoice));

        return decompteInvoice;
    }

    /**
     * Creates and initializes a new invoice for a credit invoice.
     *
     * @param securityDeposit The security deposit providing the billing account and seller.
     * @param totalSDsCurrentBalance The total amount to adjust in the invoice.
     * @return A new Invoice object with preset values.
     */
    private Invoice initInvoice(SecurityDeposit securityDeposit, BigDecimal totalSDsCurrentBalance) {
        // invoiceDate, startDate and dueDate all take the current time; the amounts, billing
        // account and status set here are overwritten by createInvoice.
        Invoice invoice = new Invoice();

        invoice.setBillingAccount(securityDeposit.getBillingAccount());
        invoice.setPaymentStatus(InvoicePaymentStatusEnum.NONE);
        invoice.setStartDate(new Date());
        invoice.setAmountWithTax(totalSDsCurrentBalance);
        invoice.setRawAmount(totalSDsCurrentBalance);
        invoice.setAmountWithoutTax(totalSDsCurrentBalance);
        invoice.setAmountTax(BigDecimal.ZERO);
        invoice.setDiscountAmount(BigDecimal.ZERO);
        invoice.setInvoiceDate(new Date());
        invoice.setDetailedInvoice(true);
        invoice.setNetToPay(totalSDsCurrentBalance);
        invoice.setDueDate(new Date());
        invoice.setSeller(securityDeposit.getSeller());
        invoice.setStatus(InvoiceStatusEnum.NEW);
        invoice.setAmountWithoutTaxBeforeDiscount(BigDecimal.ZERO);
        invoice.setComment("Décompte à la résiliation");

        return invoice;
    }

    /**
     * Runs only after the refunds. It marks the operation TREATED, zeroes its amounts with the
     * zero tax obtained from taxService, and persists the change through update.
     */
    private void resetWOToZero(WalletOperation walletOperation) {
        walletOperation.setStatus(WalletOperationStatusEnum.TREATED);
        walletOperation.setAmountWithTax(BigDecimal.ZERO);
        walletOperation.setAmountWithoutTax(BigDecimal.ZERO);
        walletOperation.setTax(taxService.getZeroTax());
        walletOperation.setTaxPercent(BigDecimal.ZERO);
        walletOperationService.update(walletOperation);
    }

    /**
     * Folds from BigDecimal.ZERO by adding each current balance; BigDecimal::add is only the
     * combiner, which a parallel stream would use. With one deposit of 80.00 the result is 80.00.
     */
    private static BigDecimal sumCurrentBalances(List<SecurityDeposit> relatedSDsWithCurrentBalance) {
        return relatedSDsWithCurrentBalance.stream()
                .reduce(BigDecimal.ZERO, (sum, deposit) -> sum.add(deposit.getCurrentBalance()), BigDecimal::add);
    }

    /**
     * Quantity -1 times a unit price equal to the total gives the line amount: 150.50 × -1 =
     * -150.50. Tax rate and tax amount are zero, so with-tax equals without-tax. The line is
     * persisted while it points to an invoice that is not yet persisted.
     */
    private InvoiceLine createInvoiceLine(Invoice decompteInvoice, BigDecimal totalSDsCurrentBalance, Subscription subscription) {
        InvoiceLine newInvoiceLine = new InvoiceLine();
        newInvoiceLine.setInvoice(decompteInvoice);
        // Article found by a fixed code; the label that follows is also fixed.
        newInvoiceLine.setAccountingArticle(accountingArticleService.findByCode("AR_DECOMPTE_A_RESILIATION"));
        newInvoiceLine.setLabel("Remboursement des avances sur consommations");
        newInvoiceLine.setBillingAccount(decompteInvoice.getBillingAccount());
        newInvoiceLine.setUserAccount(subscription.getUserAccount());
        newInvoiceLine.setBillingRun(subscription.getBillingRun());
        newInvoiceLine.setTaxMode(InvoiceLineTaxModeEnum.ARTICLE);
        newInvoiceLine.setUnitPrice(totalSDsCurrentBalance);
        newInvoiceLine.setQuantity(BigDecimal.ONE.negate());
        newInvoiceLine.setTaxRate(BigDecimal.ZERO);
        newInvoiceLine.setAmountWithoutTax(totalSDsCurrentBalance.negate());
        newInvoiceLine.setAmountTax(BigDecimal.ZERO);
        newInvoiceLine.setAmountWithTax(totalSDsCurrentBalance.negate());
        newInvoiceLine.setSubscription(subscription);
        newInvoiceLine.setStatus(InvoiceLineStatusEnum.BILLED);
        invoiceLineService.create(newInvoiceLine);
        return newInvoiceLine;
    }

    /**
     * Refunds all security deposits with remaining balance.
     *
     * @param relatedSDsWithCurrentBalance List of security deposits to process.
     */
    private void refundSDs(List<SecurityDeposit> relatedSDsWithCurrentBalance) {
        // Each deposit is refunded with the same reason, operation type, status and reference.
        relatedSDsWithCurrentBalance.forEach(deposit -> {
            securityDepositService.refund(deposit, "Remboursement après résiliation",
                    SecurityDepositOperationEnum.AUTO_REFUND_SECURITY_DEPOSIT, SecurityDepositStatusEnum.AUTO_REFUND,
                    "AUTO-REFUND", null);
        });
    }

    /**
     * Retrieves all security deposits with a positive balance associated with the given subscription.
     *
     * @return A list of SecurityDeposit objects with a positive balance.
     * @throws ScriptBusinessException If the subscription is null.
     */
    private List<SecurityDeposit> getRelatedSDsWithCurrentBalance(Subscription subscription) {
        if(subscription== null) {
            throw new ScriptBusinessException("Souscription absente de l'opération");
        }
        // The query filters deposits by the subscription's id.
        PaginationConfiguration paginationConfiguration = new PaginationConfiguration(Map.of("subscription.id", subscription.getId()));
        List<SecurityDeposit> securityDeposits = securityDepositService.list(paginationConfiguration);
        // A null or empty result gives List.of(). Otherwise only balances strictly above zero are
        // kept, so zero and negative deposits are ignored, and the returned list is unmodifiable.
        return securityDeposits != null && !securityDeposits.isEmpty() ? securityDeposits.stream()
                .filter(sd -> sd.getCurrentBalance().compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toUnmodifiableList()) : List.of();
    }
}
