/*
 * Turns a batch of account operations into accounting export lines and saves them together. For
 * each operation it reloads the first invoice and builds a template holding the shared fields,
 * with the piece number taken from the seller's counter. From that template it builds one client
 * record, one line per revenue accounting code and one line per tax accounting code, numbered one
 * after another. A map that lives for the whole batch caches accounting-code descriptions. After
 * an operation's lines are built, the seller counter is advanced and the operation is stamped as
 * exported. Nothing is saved until every operation in the batch has been processed.
 */
package org.cyberix.service;

import eec.epi.Utils;
import eec.epi.constant.enums.compta.CustomFieldsAccountOperation;
import eec.epi.constant.enums.compta.CustomFieldsSeller;
import eec.epi.constant.enums.offre.Offre;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.AccountingCode;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.compta.ComptaLine;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.repository.ComptaLineRepository;
import org.cyberix.repository.ExploitationRepository;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.billing.impl.AccountingCodeService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.payments.impl.AccountOperationService;

@Stateless
public class ComptaService {

    @Inject
    private ExploitationRepository exploitationRepository;
    @Inject
    private AccountingCodeService accountingCodeService;
    @Inject
    private ComptaLineRepository comptaLineRepository;
    @Inject
    private AccountOperationService accountOperationService;
    @Inject
    private SellerService sellerService;
    @Inject
    private InvoiceService invoiceService;

    /**
     * Forwards only the operation's id, so the operation is reloaded by id further down the call
     * chain.
     */
    @Transactional
    public void createComptaLineFromAccountOperation(AccountOperation ao, JobExecutionResultImpl jobExecutionResult) {
        createComptaLineFromAccountOperation(ao.getId(), jobExecutionResult);
    }

    @Transactional
    public void createComptaLineFromAccountOperation(Long accountOperationId, JobExecutionResultImpl jobExecutionResult) {
        createComptaLinesFromAccountOperations(Collections.singletonList(accountOperationId), jobExecutionResult);
    }

    /**
     * Crée les lignes comptables à partir d'un lot de 1 à 500 identifiants d'opérations comptables distincts et non nuls.
     *
     * @param accountOperationIds AccountOperation Ids
     */
    @Transactional
    public void createComptaLinesFromAccountOperations(List<Long> accountOperationIds, JobExecutionResultImpl jobExecutionResult) {
        // Rejects the whole batch up front. Duplicates are found by comparing sizes: for ids [5,
        // 7, 5] the set holds 2 ids against a list of 3, so the batch is refused. Without this
        // check one operation would be exported twice and would advance the seller counter twice.
        if (accountOperationIds == null || accountOperationIds.isEmpty()
                || accountOperationIds.size() > 500
                || accountOperationIds.stream().anyMatch(Objects::isNull)
                || new HashSet<>(accountOperationIds).size() != accountOperationIds.size())
            throw new BusinessException("Le lot comptable doit contenir de 1 à 500 identifiants distincts non nuls");
        // Holds one description lookup per accounting code, shared by every operation in the
        // batch.
        Map<String, String> descriptions = new HashMap<>();
        List<ComptaLine> lines = new ArrayList<>();
        for (Long accountOperationId : accountOperationIds) {
            lines.addAll(createComptaLines(accountOperationId, descriptions));
        }
        // Saving is done once, at the end, so an exception on any operation stops the loop before
        // any line is saved.
        comptaLineRepository.saveAll(lines);
    }


    private List<ComptaLine> createComptaLines(Long accountOperationId, Map<String, String> descriptions) {
        AccountOperation ao = accountOperationService.findById(accountOperationId);
        if (ao == null)
            throw new BusinessException("Opération comptable (AccountOperation) introuvable");
        // The seller's piece counter must be absent or a Number. When it is absent, numbering
        // starts at 1.
        Object pieceValue = ao.getSeller().getCfValue(CustomFieldsSeller.NUMERO_PIECE_COMPTABLE.getCode());
        if (pieceValue != null && !(pieceValue instanceof Number))
            throw new BusinessException("Compteur de pièce comptable du vendeur invalide : " + pieceValue);
        int numPiece;
        int nextPiece;
        try {
            // Counters beyond the int range are rejected by toIntExact. A counter of
            // Integer.MAX_VALUE passes that check but fails addExact when the next value is
            // computed.
            numPiece = pieceValue == null ? 1 : Math.toIntExact(((Number) pieceValue).longValue());
            nextPiece = Math.addExact(numPiece, 1);
        } catch (ArithmeticException e) {
            throw new BusinessException("Dépassement de capacité du compteur de pièce comptable du vendeur", e);
        }
        int dnolig = 1;
        if (ao.getInvoices() == null || ao.getInvoices().isEmpty())
            throw new BusinessException("Facture introuvable pour l'opération comptable");
        // Only the first invoice linked to the operation is exported. It is reloaded by id so that
        // its lines are read from the service.
        Invoice invoice = ao.getInvoices().get(0);
        if (invoice == null)
            throw new BusinessException("Facture introuvable pour l'opération comptable");
        invoice = invoiceService.findById(invoice.getId());
        Map<String, Map<String, BigDecimal>> codeAndArticleToSumOfAmountWithoutTax = calculateArticleSums(invoice.getInvoiceLines());
        // Invoice lines with no accounting article or no accounting code are dropped by the
        // grouping. If none are left, there is nothing to balance the client record against.
        if (codeAndArticleToSumOfAmountWithoutTax.isEmpty())
            throw new BusinessException("Aucun montant par code et article comptable à exporter");
        Map<String, BigDecimal> codeToSumOfAmountTax = calculateTaxSums(invoice.getInvoiceLines());
        ComptaLine template = initComptaLine(invoice, numPiece);
        String dtva = getDtvaTGC(invoice);
        List<ComptaLine> valuesList = new ArrayList<>();
        ComptaLine comptaLine = copyCommonFields(template);
        setClientRecord(comptaLine, ao, invoice, descriptions);
        // The client record always gets line number 1. Article lines continue from 2, and tax
        // lines continue after the article lines.
        dnolig = updateDnolig(comptaLine, dnolig);
        valuesList.add(comptaLine);
        dnolig = processArticleSummaries(codeAndArticleToSumOfAmountWithoutTax, ao, dnolig, valuesList, template, dtva, descriptions);
        processTaxSummaries(codeToSumOfAmountTax, ao, dnolig, valuesList, template, dtva, descriptions);
        // After reversing, tax lines come first, then article lines, and the client record comes
        // last. Their line numbers are kept as set. The order inside each group follows HashMap
        // iteration, not code order.
        Collections.reverse(valuesList);
        // The counter is advanced only after all lines for this operation were built without
        // error.
        ao.getSeller().setCfValue(CustomFieldsSeller.NUMERO_PIECE_COMPTABLE.getCode(), nextPiece);
        sellerService.update(ao.getSeller());
        updateCfAoExportCompta(ao);
        return valuesList;
    }

    /**
     * Construit le modèle de ligne portant les champs communs (établissement, exercice, date, journal, numéro de pièce).
     */
    private ComptaLine initComptaLine(Invoice invoice, int numPiece) {
        // Can throw if no subscription or exploitation is found. Both the fiscal-year fields use
        // the current date, while the date fields use the invoice date.
        Exploitation exploitation = getExploitationFromInvoice(invoice);
        ComptaLine comptaLine = new ComptaLine();

        comptaLine.setRetab(fit(exploitation.getCodeExploitationAnael(), 2));

        LocalDate currentDate = LocalDate.now();
        // Each of these values is the year string from Utils.dateToYear with a literal "0"
        // appended.
        comptaLine.setRex(new BigDecimal(Utils.dateToYear(currentDate) + "0"));
        comptaLine.setDex(new BigDecimal(Utils.dateToYear(currentDate) + "0"));

        LocalDate invoiceDate = Utils.dateToLocalDate(invoice.getInvoiceDate());
        comptaLine.setDdatoa(new BigDecimal(Utils.dateToYear(invoiceDate)));
        comptaLine.setDdatom(new BigDecimal(Utils.dateToMonth(invoiceDate)));
        comptaLine.setDdatoj(new BigDecimal(Utils.dateToDay(invoiceDate)));

        comptaLine.setDjal(fit(exploitation.getCodeJournal(), 3));

        // The same piece number is stored in both the internal and the chronological number
        // fields.
        comptaLine.setDint(BigDecimal.valueOf(numPiece));
        comptaLine.setDchron(BigDecimal.valueOf(numPiece));

        return comptaLine;
    }

    /**
     * Gives each record its own instance, so filling one record never changes the template or the
     * other records.
     */
    private ComptaLine copyCommonFields(ComptaLine template) {
        ComptaLine line = new ComptaLine();
        line.setRetab(template.getRetab());
        line.setRex(template.getRex());
        line.setDex(template.getDex());
        line.setDdatoa(template.getDdatoa());
        line.setDdatom(template.getDdatom());
        line.setDdatoj(template.getDdatoj());
        line.setDjal(template.getDjal());
        line.setDint(template.getDint());
        line.setDchron(template.getDchron());
        return line;
    }

    private void setClientRecord(ComptaLine comptaLine, AccountOperation ao, Invoice invoice, Map<String, String> descriptions) {

        // Takes the auxiliary account from the first subscription of the first user account. That
        // subscription may differ from the one chosen for the exploitation.
        UserAccount userAccount = invoice.getBillingAccount().getUsersAccounts().get(0);
        BillingAccount billingAccount = invoice.getBillingAccount();
        CustomerAccount customerAccount = billingAccount.getCustomerAccount();
        Customer customer = customerAccount.getCustomer();
        AccountingCode customerCategoryCode = customer.getCustomerCategory().getAccountingCode();

        Subscription subscription = userAccount.getSubscriptions().get(0);
        // Falls back to the temporary number for invoices that have not been given a final number,
        // then cuts the value to 8 characters.
        String invoiceNumber = invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber() : invoice.getTemporaryInvoiceNumber();
        comptaLine.setRaux(fit(subscription.getCode(), 8));

        String rgenCode = customerCategoryCode.getCode();
        comptaLine.setRgen(toRgen(rgenCode));
        comptaLine.setDpiece(fit(invoiceNumber, 8));
        // Stores the invoice total with tax as it is, without abs(). Summary lines store absolute
        // values instead, and the direction comes from the coefficient.
        comptaLine.setDmont(invoice.getAmountWithTax());
        LocalDate dueDate = Utils.dateToLocalDate(ao.getDueDate());
        comptaLine.setDecha(new BigDecimal(Utils.dateToFullYear(dueDate)));
        comptaLine.setDechm(new BigDecimal(Utils.dateToMonth(dueDate)));
        comptaLine.setDechj(new BigDecimal(Utils.dateToDay(dueDate)));
        String codeDesc = getBillingAccountCodeDescription(rgenCode, descriptions);
        comptaLine.setDlib(codeDesc);
        // The coefficient is 1 for a DEBIT operation and -1 for any other category.
        comptaLine.setDcoef(getCoefClient(ao));
    }

    private Exploitation getExploitationFromInvoice(Invoice invoice) {
        // Uses the invoice's own subscription first, then the first entry of its subscription
        // list, and finally the first subscription of the first user account.
        Subscription subscription = (invoice.getSubscription() == null) && !(invoice.getSubscriptions().isEmpty()) ?
                invoice.getSubscriptions().get(0) : invoice.getSubscription();
        if (subscription == null) {
            UserAccount userAccount = invoice.getBillingAccount().getUsersAccounts().get(0);
            if (userAccount.getSubscriptions() == null || userAccount.getSubscriptions().isEmpty())
                throw new BusinessException("Souscription introuvable sur la facture");
            subscription = userAccount.getSubscriptions().get(0);
        }
        // Also catches the case where the list fallback returned a null first element.
        if (subscription == null)
            throw new BusinessException("Souscription introuvable sur la facture");
        String exploitationCode = (String) subscription.getCfValue(CustomFieldsSubscription.CODE_EXPLOITATION.getCode());
        return exploitationRepository.findByCodeExploitation(exploitationCode)
                .orElseThrow(() -> new BusinessException(String.format("Exploitation %s introuvable", exploitationCode)));
    }

    /**
     * Libellé du code comptable, tronqué à 25 caractères.
     *
     * @return la description du code comptable, ou null si le code est introuvable
     */
    private String getBillingAccountCodeDescription(String code) {
        AccountingCode ac = accountingCodeService.findByCode(code);
        return (ac != null ? fit(ac.getDescription(), 25) : null);
    }


    /**
     * Uses containsKey rather than a null check, so a code with no description is cached as null
     * and is not looked up again.
     */
    private String getBillingAccountCodeDescription(String code, Map<String, String> descriptions) {
        if (!descriptions.containsKey(code)) {
            descriptions.put(code, getBillingAccountCodeDescription(code));
        }
        return descriptions.get(code);
    }

    /**
     * Cuts a value to at most maxLength characters and passes null through. For example,
     * fit("ABCDEFGHIJ", 8) gives "ABCDEFGH".
     */
    private String fit(String value, int maxLength) {
        if (value == null) return null;
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Merges all articles under one accounting code into a single line. For example, {706100: {A:
     * 150, B: 30}} gives one line with amount 180. Returns the next free line number.
     */
    private int processArticleSummaries(Map<String, Map<String, BigDecimal>> codeAndArticleToSumOfAmountWithoutTax, AccountOperation ao, int dnolig, List<ComptaLine> valuesList, ComptaLine template, String dtva, Map<String, String> descriptions) {
        for (Map.Entry<String, Map<String, BigDecimal>> entry : codeAndArticleToSumOfAmountWithoutTax.entrySet()) {
            String accountingCode = entry.getKey();
            Map<String, BigDecimal> articleToSumOfAmountWithoutTax = entry.getValue();
            BigDecimal sumOfAmountWithoutTax = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> articleEntry : articleToSumOfAmountWithoutTax.entrySet()) {
                sumOfAmountWithoutTax = sumOfAmountWithoutTax.add(articleEntry.getValue());
            }
            ComptaLine ctLineInvoiceLine = copyCommonFields(template);
            // A net negative sum such as -180 is written as 180.
            fillSummaryRecord(ctLineInvoiceLine, accountingCode, sumOfAmountWithoutTax.abs(), ao, dtva, descriptions);
            dnolig = updateDnolig(ctLineInvoiceLine, dnolig);
            valuesList.add(ctLineInvoiceLine);
        }
        return dnolig;
    }

    private void fillSummaryRecord(ComptaLine comptaLine, String accountingCode, BigDecimal amount, AccountOperation ao, String dtva, Map<String, String> descriptions) {
        // Used for both article and tax lines. Both kinds share the invoice's VAT code and the
        // operation-level coefficient.
        comptaLine.setRgen(toRgen(accountingCode));
        comptaLine.setDmont(amount);
        comptaLine.setDtva(dtva);
        comptaLine.setDlib(getBillingAccountCodeDescription(accountingCode, descriptions));
        // The coefficient is null when the operation has no amount without tax. For a DEBIT, it is
        // -1 only when that amount is negative. For any other category, it is 1 only when the
        // amount is positive, so zero gives -1 here but 1 for a DEBIT.
        comptaLine.setDcoef(getCoefLF(ao));
    }

    /**
     * Groups by accounting code, then by article code, summing the amounts without tax. Two lines
     * for article A under 706100 at 100 and 50 give {706100: {A: 150}}.
     */
    protected Map<String, Map<String, BigDecimal>> calculateArticleSums(List<InvoiceLine> invoiceLines) {
        return invoiceLines.stream()
                .filter(line -> line.getAccountingArticle() != null && line.getAccountingArticle().getAccountingCode() != null)
                .collect(Collectors.groupingBy(
                        line -> line.getAccountingArticle().getAccountingCode().getCode(),
                        Collectors.groupingBy(
                                line -> line.getAccountingArticle().getCode(),
                                Collectors.mapping(
                                        InvoiceLine::getAmountWithoutTax,
                                        Collectors.reducing(BigDecimal.ZERO, BigDecimal::add)
                                )
                        )
                ));
    }

    /**
     * Offre.valueOf throws IllegalArgumentException when the offer code is not an Offre constant
     * name. Offers other than the two handled ones give null.
     */
    public String getDtvaTGC(Invoice invoice) {
        UserAccount userAccount = invoice.getBillingAccount().getUsersAccounts().get(0);
        Subscription subscription = userAccount.getSubscriptions().get(0);
        Offre offerCode = Offre.valueOf(subscription.getOffer().getCode());
        switch (offerCode) {
            case OFFRE_BT_BVE:
                return "1";
            case OFFRE_BT_IRRIGATION:
                return "E";
            default:
                return null;
        }
    }

    private BigDecimal getCoefClient(AccountOperation ao) {
        return ao.getTransactionCategory() == OperationCategoryEnum.DEBIT
                ? BigDecimal.ONE
                : BigDecimal.ONE.negate();
    }

    /**
     * Depends only on the operation, so every summary line of one operation gets the same value.
     */
    private BigDecimal getCoefLF(AccountOperation ao) {
        BigDecimal amountWithoutTax = ao.getAmountWithoutTax();
        if (amountWithoutTax == null) return null;
        return ao.getTransactionCategory() == OperationCategoryEnum.DEBIT
                ? (BigDecimal.ZERO.compareTo(amountWithoutTax) > 0
                ? BigDecimal.ONE.negate()
                : BigDecimal.ONE)
                : (amountWithoutTax.compareTo(BigDecimal.ZERO) > 0
                ? BigDecimal.ONE
                : BigDecimal.ONE.negate());
    }

    private BigDecimal toNumeric(String value) {
        if (value == null || value.trim().isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new BusinessException("Valeur numérique attendue mais reçue : " + value);
        }
    }

    /**
     * Parses the value as an integer, which removes leading zeros, then keeps at most 6 digits.
     * "00411000" becomes 411000, and "4111000012" becomes 411100. A blank value gives 0, and any
     * non-digit text throws.
     */
    private BigDecimal toRgen(String value) {
        if (value == null || value.trim().isEmpty()) return BigDecimal.ZERO;
        String digits = value.trim();
        try {
            digits = new BigInteger(digits).toString();
        } catch (NumberFormatException e) {
            throw new BusinessException("Valeur numérique attendue mais reçue : " + value);
        }
        if (digits.length() > 6) {
            digits = digits.substring(0, 6);
        }
        return new BigDecimal(digits);
    }


    /**
     * Returns the chosen analytic code of the first invoice line whose article code matches. It
     * returns null when no line matches, and an empty string when the filter name is unknown.
     */
    public String getAnalyticCode(Invoice invoice, String code, String filter) {
        return invoice.getInvoiceLines().stream()
                .filter(line -> line.getAccountingArticle() != null && code.equals(line.getAccountingArticle().getCode()))
                .map(line -> getAnalyticCodeByFilter(line, filter))
                .findFirst().orElse(null);
    }

    private String getAnalyticCodeByFilter(InvoiceLine line, String filter) {
        switch (filter) {
            case "analyticCode1":
                return line.getAccountingArticle().getAnalyticCode1();
            case "analyticCode2":
                return line.getAccountingArticle().getAnalyticCode2();
            case "analyticCode3":
                return line.getAccountingArticle().getAnalyticCode3();
            default:
                return "";
        }
    }

    /**
     * Skips null and zero tax amounts. A non-zero tax with no accounting code throws, because
     * without a code its amount could not be exported. Amounts on the same code add up: 11 and 11
     * on one code give 22.
     */
    protected Map<String, BigDecimal> calculateTaxSums(List<InvoiceLine> invoiceLines) {
        Map<String, BigDecimal> sums = new HashMap<>();
        for (InvoiceLine line : invoiceLines) {
            BigDecimal amount = line.getAmountTax();
            if (amount == null || amount.signum() == 0)
                continue;

            AccountingCode accountingCode = line.getTax() != null ? line.getTax().getAccountingCode() : null;
            if (accountingCode == null || accountingCode.getCode() == null || accountingCode.getCode().trim().isEmpty())
                throw new BusinessException("Montant de taxe " + amount.toPlainString()
                        + " sans compte comptable associe sur la ligne de facture " + line.getId());

            sums.merge(accountingCode.getCode(), amount, BigDecimal::add);
        }
        return sums;
    }

    /**
     * Works like the article pass but has one level of grouping. Each line starts from the line
     * number returned by the article pass.
     */
    private int processTaxSummaries(Map<String, BigDecimal> codeToSumOfAmountTax, AccountOperation ao, int dnolig, List<ComptaLine> valuesList, ComptaLine template, String dtva, Map<String, String> descriptions) {
        for (Map.Entry<String, BigDecimal> entry : codeToSumOfAmountTax.entrySet()) {
            String code = entry.getKey();
            BigDecimal sumOfAmountTax = entry.getValue().abs();
            ComptaLine ctLineTGC = copyCommonFields(template);
            fillSummaryRecord(ctLineTGC, code, sumOfAmountTax, ao, dtva, descriptions);
            dnolig = updateDnolig(ctLineTGC, dnolig);
            valuesList.add(ctLineTGC);
        }
        return dnolig;
    }

    /**
     * Works like fillSummaryRecord, but works out the VAT code from the invoice and looks up the
     * description without the batch cache.
     */
    public void fillTGCrecords(ComptaLine comptaLine, Invoice invoice, String code, BigDecimal sumOfAmountTax, AccountOperation ao) {
        String DtvaValue = getDtvaTGC(invoice);
        comptaLine.setRgen(toRgen(code));
        comptaLine.setDmont(sumOfAmountTax);
        comptaLine.setDtva(DtvaValue);
        comptaLine.setDlib(getBillingAccountCodeDescription(code));
        comptaLine.setDcoef(getCoefLF(ao));
    }

    /**
     * Writes the current line number to the record and returns the next one. For example, passing
     * 3 sets 3 and returns 4.
     */
    public int updateDnolig(ComptaLine comptaLine, int dnolig) {
        comptaLine.setDnolig(BigDecimal.valueOf(dnolig));
        dnolig++;
        return dnolig;
    }

    /**
     * Stamps the current time on the operation's export custom field and saves the operation.
     */
    private void updateCfAoExportCompta(AccountOperation ao) {
        ao.setCfValue(CustomFieldsAccountOperation.EXPORT_COMPTA.getCode(), new Date());
        accountOperationService.update(ao);
    }

}
