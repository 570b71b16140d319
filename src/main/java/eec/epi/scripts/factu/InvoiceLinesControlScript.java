/*
 * Checks whether the context invoice has at least one line whose article code is among the
 * articles given under "articleCodes", and writes the Boolean outcome under
 * "InvoiceValidation.STATUS". The repository is resolved once when the instance is built, then
 * reused by each call to execute.
 */
package eec.epi.scripts.factu;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.Invoice;
import org.cyberix.repository.InvoiceLineRepository;
import org.cyberix.service.script.Script;

public class InvoiceLinesControlScript extends Script {


    @SuppressWarnings("unchecked")
    private final InvoiceLineRepository invoiceLineRepository = (InvoiceLineRepository) getServiceInterface(InvoiceLineRepository.class.getSimpleName());


    @SuppressWarnings("unchecked")
    @Override
    public void execute(Map<String, Object> context) throws BusinessException {

        var invoice = (Invoice) context.get("CONTEXT_ENTITY");
        var articlesToBeCheck = (List<AccountingArticle>) context.get("articleCodes");


        // With no articles given, the method returns without writing a status, so any
        // "InvoiceValidation.STATUS" already in the context is left unchanged.
        if (articlesToBeCheck == null || articlesToBeCheck.isEmpty()) {
            log.debug("Validation skipped: no article provided for validation.");
            return;
        }

        var articleCodes = articlesToBeCheck.stream().map(AccountingArticle::getCode).collect(Collectors.toList());
        // Passes only when a count is present and above zero: a count of 2 gives true, while a
        // count of 0 or an empty result gives false.
        boolean validationResult = invoiceLineRepository.getInvoiceLinesCountBy(invoice.getId(), invoice.getBillingRun().getId(), articleCodes).filter(count -> count > 0).isPresent();

        log.debug("Invoice {} {} validation", invoice.getInvoiceNumberOrTemporaryNumber(), (validationResult ? "successful passed" : "fails"));
        context.put("InvoiceValidation.STATUS", validationResult);
    }
}
