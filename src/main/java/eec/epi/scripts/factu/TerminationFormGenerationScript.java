/*
 * Builds a PDF termination statement for a subscription. It reads the recorded invoices of the
 * subscription's customer account that have matching status O or P. Each distinct invoice becomes
 * a debit or credit row, and the termination invoice named by a custom field is added as the last
 * row. The rows are totalled and a Jasper template is filled with them and with header parameters.
 * execute drives the whole path. The compiled template on disk is reused when present, otherwise
 * it is compiled from the jrxml beside it, and the PDF goes into the provider's reports directory,
 * named after the subscription code.
 */
package eec.epi.scripts.factu;

import eec.epi.exception.ScriptBusinessException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.inject.Inject;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.MatchingStatusEnum;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.shared.Address;
import org.cyberix.repository.AccountOperationRepository;
import org.cyberix.repository.InvoiceRepository;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.payments.impl.AccountOperationService;
import org.cyberix.service.script.Script;

@Stateless
public class TerminationFormGenerationScript extends Script {

    /**
     * Custom field on the subscription holding the termination invoice id as a string; execute
     * parses it with Long.valueOf, so it must be numeric.
     */
    private static final String TERMINATION_INVOICE_CF = "CF_FACTURE_A_ARRET";
    /**
     * Accounting article code that, on an invoice with a negative amount, makes buildInvoiceLabel
     * print an advance label instead of the invoice number.
     */
    private static final String REFUND_ARTICLE_CODE = "AR_DECOMPTE_A_RESILIATION";

    @Inject
    private AccountOperationService accountOperationService;
    @Inject
    private AccountOperationRepository accountOperationRepository;
    @Inject
    private InvoiceRepository invoiceRepository;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        // The context entity must be a Subscription. The chain to the customer account below is
        // dereferenced without null checks, so every link must be set.
        Subscription subscription = (Subscription) context.get(Script.CONTEXT_ENTITY);
        // Only recorded invoices in matching status O or P for this subscription and customer
        // account feed the rows; any other status is left out of the statement.
        List<RecordedInvoice> recordedInvoices = accountOperationRepository
                .getAccountOperationsBy(
                        subscription.getId(),
                        subscription.getUserAccount().getBillingAccount().getCustomerAccount().getId(),
                        List.of(MatchingStatusEnum.O, MatchingStatusEnum.P)
                );
        ParamBean paramBean = paramBeanFactory.getInstance();
        String cyberixDir = paramBean.getChrootDir(currentUser.getProviderCode()) + File.separator;
        // Template layout is <chroot>/jasper/default/pdf, holding termination_form.jasper and
        // termination_form.jrxml; output goes to <chroot>/reports.
        String resDir = cyberixDir + "jasper" + File.separator + "default" + File.separator + "pdf";
        Path compiledPath = Paths.get(resDir + File.separator + "termination_form.jasper");
        Path templatePath = Paths.get(resDir + File.separator + "termination_form.jrxml");
        Path outputDir = Paths.get(cyberixDir, "reports");
        try {
            // createDirectories does nothing when the directory already exists, so repeated runs
            // reuse it.
            Files.createDirectories(outputDir);
            log.info("Début de la génération du PDF de résiliation");
            String invoiceTerminationId = (String) subscription.getCfValue(TERMINATION_INVOICE_CF);
            // A missing or blank custom field stops generation before any template or database
            // work.
            if (StringUtils.isBlank(invoiceTerminationId)) {
                throw new ScriptBusinessException(
                        "Aucune facture de résiliation trouvée pour la souscription " + subscription.getCode()
                );
            }
            // findById may return null; the helpers below accept a null invoice and then produce
            // no termination row and empty reference and due date strings.
            Invoice terminationInvoice = invoiceRepository.findById(Long.valueOf(invoiceTerminationId));
            String terminationInvoiceNumber = getInvoiceNumber(terminationInvoice);
            // Insertion order of the recorded invoices is kept here and becomes the row order in
            // the PDF.
            Map<Invoice, OperationCategoryEnum> invoices = getInvoiceByTransactionTypeFrom(recordedInvoices);
            List<DebitCreditRow> rows = toDebitCreditRows(invoices, terminationInvoice, terminationInvoiceNumber);
            Totals totals = calculateTotals(rows);
            JasperReport report = loadCompiledReport(compiledPath, templatePath);
            // JRBeanCollectionDataSource reads each row through its getters, so the template's
            // field names must match label, debit and credit.
            JRDataSource dataSource = new JRBeanCollectionDataSource(rows);
            Map<String, Object> params = buildTemplateParams(compiledPath, subscription, totals, terminationInvoice);
            JasperPrint print = JasperFillManager.fillReport(report, params, dataSource);
            // The file name depends only on the subscription code, so each run for the same
            // subscription targets the same path.
            Path outputPath = outputDir.resolve("bordereau-de-resiliation-" + subscription.getCode() + ".pdf");
            JasperExportManager.exportReportToPdfFile(print, outputPath.toString());
            log.info("PDF de résiliation généré : {}", outputPath);
        } catch (JRException | IOException exception) {
            // Only Jasper and I/O failures are wrapped here.
            throw new BusinessException("Échec de la génération du PDF du bordereau de résiliation", exception);
        }
    }


    /**
     * Keys must match the parameter names declared in the template. Both icons are looked up in a
     * Pictos folder beside the compiled report, and subscriptionCode and referencePolicy both
     * carry the subscription code.
     */
    private Map<String, Object> buildTemplateParams(Path compiledPath, Subscription subscription, Totals totals, Invoice terminationInvoice) {
        Map<String, Object> params = new HashMap<>();
        params.put("logoPath", compiledPath.getParent().resolve("Pictos").resolve("logo_eec.jpg").toString());
        params.put("warningIconPath", compiledPath.getParent().resolve("Pictos").resolve("warn.jpg").toString());
        params.put("subscriptionCode", subscription.getCode());
        params.put("recipientAddressBlock", buildRecipientAddressBlock(subscription));
        params.put("serviceAddressBlock", buildBillingAccountAddressBlock(subscription));
        params.put("totalDebit", totals.totalDebit);
        params.put("totalCredit", totals.totalCredit);
        params.put("balanceDebit", totals.balanceDebit);
        params.put("balanceCredit", totals.balanceCredit);
        params.put("referencePolicy", subscription.getCode());
        params.put("referenceStatement", buildReferenceStatement(terminationInvoice));
        params.put("paymentDueDate", buildPaymentDueDate(terminationInvoice));

        return params;
    }

    /**
     * The compiled .jasper acts as a cache: once it exists the jrxml is not read again, so
     * template edits only take effect after the .jasper is removed.
     */
    private JasperReport loadCompiledReport(Path compiledPath, Path templatePath) throws JRException {
        if (!Files.exists(compiledPath)) {
            if (!Files.exists(templatePath)) {
                throw new ScriptBusinessException("Modèle de rapport introuvable : " + templatePath);
            }
            JasperCompileManager.compileReportToFile(templatePath.toString(), compiledPath.toString());
        }

        return (JasperReport) JRLoader.loadObjectFromFile(compiledPath.toString());
    }

    /**
     * The termination invoice is matched by invoice number, not by object identity, then appended
     * last. Example: recorded A (debit), T (termination), B (credit) give rows A, B, T. When
     * terminationInvoiceNumber is null nothing is skipped.
     */
    private List<DebitCreditRow> toDebitCreditRows(Map<Invoice, OperationCategoryEnum> invoices, Invoice terminationInvoice, String terminationInvoiceNumber) {
        List<DebitCreditRow> rows = new ArrayList<>();
        if (invoices != null) {
            for (Map.Entry<Invoice, OperationCategoryEnum> entry : invoices.entrySet()) {
                String invoiceNumber = getInvoiceNumber(entry.getKey());
                // The termination invoice is added separately as the last row
                if (terminationInvoiceNumber != null && terminationInvoiceNumber.equals(invoiceNumber)) {
                    continue;
                }
                rows.add(toDebitCreditRow(entry));
            }
        }
        if (terminationInvoice != null) {
            rows.add(toTerminationDebitCreditRow(terminationInvoice, terminationInvoiceNumber));
        }

        return rows;
    }

    /**
     * The sign is dropped with abs, and the column comes from the operation category alone. A
     * category other than CREDIT or DEBIT yields a row with both amounts null, which adds nothing
     * to the totals.
     */
    private DebitCreditRow toDebitCreditRow(Map.Entry<Invoice, OperationCategoryEnum> entry) {
        Invoice invoice = entry.getKey();
        String label = buildInvoiceLabel(invoice);
        BigDecimal credit = OperationCategoryEnum.CREDIT == entry.getValue()
                ? invoice.getAmountWithTax().abs()
                : null;
        BigDecimal debit = OperationCategoryEnum.DEBIT == entry.getValue()
                ? invoice.getAmountWithTax().abs()
                : null;

        return new DebitCreditRow(label, debit, credit);
    }

    /**
     * The amount keeps its sign here. The column comes from the first account operation listed for
     * the invoice. With no operation the amount, or zero when absent, goes to debit.
     */
    private DebitCreditRow toTerminationDebitCreditRow(Invoice terminationInvoice, String terminationInvoiceNumber) {
        BigDecimal amount = terminationInvoice.getAmountWithTax() != null
                ? terminationInvoice.getAmountWithTax() : BigDecimal.ZERO;
        String label = terminationInvoiceNumber != null
                ? "FACTURE A L'ARRET NO " + terminationInvoiceNumber : "";
        List<AccountOperation> accountOperations = accountOperationService.listByInvoice(terminationInvoice);
        AccountOperation terminationAccountOperation = null;
        if (accountOperations != null && !accountOperations.isEmpty()) {
            terminationAccountOperation = accountOperations.get(0);
        }
        if (terminationAccountOperation != null) {
            BigDecimal credit = OperationCategoryEnum.CREDIT == terminationAccountOperation.getTransactionCategory()
                    ? terminationInvoice.getAmountWithTax() : null;
            BigDecimal debit = OperationCategoryEnum.DEBIT == terminationAccountOperation.getTransactionCategory()
                    ? terminationInvoice.getAmountWithTax() : null;
            return new DebitCreditRow(label, debit, credit);
        }

        return new DebitCreditRow(label, amount, null);
    }

    /**
     * Returns an empty immutable map for null or empty input. Deduplication relies on Invoice
     * equals and hashCode, and the first recorded invoice that references an invoice decides its
     * category.
     */
    private Map<Invoice, OperationCategoryEnum> getInvoiceByTransactionTypeFrom(List<RecordedInvoice> recordedInvoices) {
        if (recordedInvoices == null || recordedInvoices.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Invoice, OperationCategoryEnum> invoicesByCategory = new LinkedHashMap<>();
        for (RecordedInvoice recordedInvoice : recordedInvoices) {
            // Null entries in a recorded invoice's list are skipped.
            for (Invoice invoice : recordedInvoice.getInvoices()) {
                if (invoice != null && !invoicesByCategory.containsKey(invoice)) {
                    invoicesByCategory.put(invoice, recordedInvoice.getTransactionCategory());
                }
            }
        }
        return invoicesByCategory;
    }

    /**
     * Uses the seller's address; an empty string is returned when the seller is absent.
     */
    private String buildRecipientAddressBlock(Subscription subscription) {
        if (subscription != null && subscription.getSeller() != null) {
            return buildAddressBlock(subscription.getSeller().getAddress());
        }
        return "";
    }

    private String buildBillingAccountAddressBlock(Subscription subscription) {
        if (subscription != null && subscription.getUserAccount() != null
                && subscription.getUserAccount().getBillingAccount() != null) {
            return buildAddressBlock(subscription.getUserAccount().getBillingAccount().getAddress());
        }
        return "";
    }

    /**
     * Lines are trimmed and blank ones dropped. Zip code and city share one line, for example zip
     * "75001" with a null city gives "75001". The result is an empty string when everything is
     * empty.
     */
    private String buildAddressBlock(Address address) {
        if (address == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        Optional.ofNullable(address.getAddress1()).map(String::trim).filter(s -> !s.isEmpty()).ifPresent(lines::add);
        Optional.ofNullable(address.getAddress2()).map(String::trim).filter(s -> !s.isEmpty()).ifPresent(lines::add);
        Optional.ofNullable(address.getAddress3()).map(String::trim).filter(s -> !s.isEmpty()).ifPresent(lines::add);
        String postalCity = (Optional.ofNullable(address.getZipCode()).orElse("")
                + " " + Optional.ofNullable(address.getCity()).orElse("")).trim();
        if (!postalCity.isEmpty()) {
            lines.add(postalCity);
        }

        return String.join("\n", lines);
    }

    /**
     * Prefers the final invoice number and falls back to the temporary one; returns null when both
     * are blank.
     */
    private String getInvoiceNumber(Invoice invoice) {
        if (invoice == null) {
            return null;
        }
        if (invoice.getInvoiceNumber() != null && StringUtils.isNotBlank(invoice.getInvoiceNumber())) {
            return invoice.getInvoiceNumber();
        }
        if (invoice.getTemporaryInvoiceNumber() != null && StringUtils.isNotBlank(invoice.getTemporaryInvoiceNumber())) {
            return invoice.getTemporaryInvoiceNumber();
        }
        return null;
    }

    /**
     * Produces the number, a dash, then the invoice date as ddMMyyyy. The dash and date are
     * omitted when the date is null, and an empty string is returned when there is no number.
     */
    private String buildReferenceStatement(Invoice invoice) {
        if (invoice == null) {
            return "";
        }
        String invoiceNumber = getInvoiceNumber(invoice);
        if (invoiceNumber == null) {
            return "";
        }
        Date invoiceDate = invoice.getInvoiceDate();
        String formattedDate = invoiceDate == null
                ? ""
                : new SimpleDateFormat("ddMMyyyy").format(invoiceDate);
        return formattedDate.isEmpty() ? invoiceNumber : invoiceNumber + "-" + formattedDate;
    }

    /**
     * getAmountWithTax must be non-null here. The refund check only runs for a negative amount
     * with at least one line, and every line must have an accounting article. Otherwise the label
     * reads "FACTURE n° <number> DE MM/yyyy", each part omitted when missing.
     */
    private String buildInvoiceLabel(Invoice invoice) {
        if (invoice.getAmountWithTax().compareTo(BigDecimal.ZERO) < 0 && invoice.getInvoiceLines() != null
                && !invoice.getInvoiceLines().isEmpty()) {
            boolean isRefund = invoice.getInvoiceLines().stream()
                    .anyMatch(invoiceLine ->
                            REFUND_ARTICLE_CODE.equals(invoiceLine.getAccountingArticle().getCode())
                    );
            if (isRefund) {
                return "AVANCE S/COSOMMATION";
            }
        }
        String invoiceNumber = getInvoiceNumber(invoice);
        String label = "FACTURE n°";
        if (invoiceNumber != null && !invoiceNumber.isEmpty()){
            label += " "+invoiceNumber;
        }
        String invoiceDate = buildInvoiceLabelDate(invoice);
        if (!invoiceDate.isEmpty()) {
            label += " DE "+invoiceDate;
        }

        return label;
    }

    private String buildInvoiceLabelDate(Invoice invoice) {
        if (invoice == null || invoice.getInvoiceDate() == null) {
            return "";
        }

        // A new SimpleDateFormat is built per call because instances are not thread-safe;
        // formatting uses the JVM default time zone.
        return new SimpleDateFormat("MM/yyyy").format(invoice.getInvoiceDate());
    }

    private String buildPaymentDueDate(Invoice invoice) {
        if (invoice == null || invoice.getDueDate() == null) {
            return "";
        }

        // Due date as two-digit day, month and year; empty string when the invoice or its due date
        // is absent.
        return new SimpleDateFormat("dd/MM/yy").format(invoice.getDueDate());
    }

    /**
     * Both balances are computed and formatAmount keeps only a positive one. Example: debit 120
     * and credit 80 give balanceDebit 40 and balanceCredit null. Equal totals make both balances
     * null, and a zero total is also passed as null.
     */
    private Totals calculateTotals(List<DebitCreditRow> rows) {
        BigDecimal totalDebit = BigDecimal.ZERO;
        BigDecimal totalCredit = BigDecimal.ZERO;

        for (DebitCreditRow row : rows) {
            if (row.debit != null) {
                totalDebit = totalDebit.add(row.debit);
            }
            if (row.credit != null) {
                totalCredit = totalCredit.add(row.credit);
            }
        }
        BigDecimal balanceCredit = formatAmount(totalCredit.subtract(totalDebit));
        BigDecimal balanceDebit = formatAmount(totalDebit.subtract(totalCredit));

        return new Totals(
                formatAmount(totalDebit),
                formatAmount(totalCredit),
                balanceDebit,
                balanceCredit
        );
    }

    /**
     * Maps zero and negative amounts to null so the template shows an empty cell; abs has no
     * effect on the positive values that pass.
     */
    private BigDecimal formatAmount(BigDecimal amount) {
        return amount.compareTo(BigDecimal.ZERO) > 0 ? amount.abs() : null;
    }

    // --- Types locaux

    private static final class Totals {
        /**
         * Read directly by buildTemplateParams; any of these fields may be null after
         * formatAmount.
         */
        private final BigDecimal totalDebit;
        private final BigDecimal totalCredit;
        private final BigDecimal balanceDebit;
        private final BigDecimal balanceCredit;

        private Totals(BigDecimal totalDebit, BigDecimal totalCredit, BigDecimal balanceDebit, BigDecimal balanceCredit) {
            this.totalDebit = totalDebit;
            this.totalCredit = totalCredit;
            this.balanceDebit = balanceDebit;
            this.balanceCredit = balanceCredit;
        }
    }

    /**
     * Public with getters because the Jasper bean data source reads rows through them. A null
     * debit or credit leaves that column empty for the row.
     */
    public static final class DebitCreditRow {
        private final String label;
        private final BigDecimal debit;
        private final BigDecimal credit;

        public DebitCreditRow(String label, BigDecimal debit, BigDecimal credit) {
            this.label = label;
            this.debit = debit;
            this.credit = credit;
        }

        public String getLabel() {
            return label;
        }

        public BigDecimal getDebit() {
            return debit;
        }

        public BigDecimal getCredit() {
            return credit;
        }
    }
}
