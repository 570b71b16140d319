/*
 * Decides whether an invoice that carries energy buy-back lines passes validation, and writes the
 * outcome as a boolean under "InvoiceValidation.STATUS" in the script context. It keeps the lines
 * whose accounting article code fully matches the buy-back pattern. It then asks the invoice line
 * repository for a count keyed on the subscription, the first kept line's article code, the
 * invoice id and the billing account id. Invoices with no such lines, or with no subscription,
 * pass.
 */
package eec.epi.scripts.factu;

import eec.epi.OCUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.Subscription;
import org.cyberix.repository.InvoiceLineRepository;
import org.cyberix.service.script.Script;

public class RachatEnergieValidationScript extends Script {

	/**
	 * Used with String.matches, which needs the whole code to match: "AR_BT_RACHAT_ENER" and
	 * "AR_HTA_RACHAT_ENER" match, "AR_BT_RACHAT_ENER_2" does not.
	 */
	private static final String RACHAT_ENERGIE_ARTICLE_CODE = "AR_(BT|HTA)_RACHAT_ENER";

	private final InvoiceLineRepository invoiceLineRepository = (InvoiceLineRepository) getServiceInterface(InvoiceLineRepository.class.getSimpleName());

	@Override
	@SuppressWarnings("unchecked")
	public void execute(Map<String, Object> context) throws BusinessException {
		Invoice invoice = (Invoice) context.get(Script.CONTEXT_ENTITY);
		// Without an invoice the method returns before writing any status, so the context keeps
		// whatever value it already had.
		if (invoice == null) {
			log.error("Facture absente du contexte, validation ignorée");
			return;
		}

		// Only the first kept line's article code is sent to the count, so an invoice mixing BT
		// and HTA buy-back lines is checked against one code only.
		List<InvoiceLine> rachatLines = findRachatEnergyLines(invoice);
		if (rachatLines.isEmpty()) {
			log.debug("Invoice {} has no rachat energy lines, skipping validation", invoice.getInvoiceNumberOrTemporaryNumber());
			context.put("InvoiceValidation.STATUS", true);
			return;
		}

		Subscription subscription = OCUtils.getSubscription(invoice);
		if (subscription == null) {
			log.info("Aucune souscription trouvée sur la facture {}, validation du rachat d'énergie ignorée", invoice.getInvoiceNumberOrTemporaryNumber());
			context.put("InvoiceValidation.STATUS", true);
			return;
		}

		// A missing billing account is passed on as a null id instead of stopping validation.
		Long billingAccountId = invoice.getBillingAccount() != null ? invoice.getBillingAccount().getId() : null;

		// The article code of this invoice's purchase line goes to the count, with this invoice's
		// id. The invoice passes only when the count is at least one.
		long otherRachatLinesCount = invoiceLineRepository.countBySubscriptionAndLabelPattern(subscription.getId(), rachatLines.get(0).getAccountingArticle().getCode(), invoice.getId(), billingAccountId);
		// A count of 0 gives FAIL; any count of 1 or more gives PASS.
		boolean isValid = otherRachatLinesCount > 0;

		log.info("Validation du rachat d'énergie de la facture {} -> subscription:{} otherLinesCount:{} status:{}", invoice.getInvoiceNumberOrTemporaryNumber(), subscription.getCode(), otherRachatLinesCount, isValid ? "PASS" : "FAIL");
		context.put("InvoiceValidation.STATUS", isValid);
	}

	private List<InvoiceLine> findRachatEnergyLines(Invoice invoice) {
		// Null lines are dropped before the article check, and encounter order is kept for the
		// first-line lookup in execute.
		return invoice.getInvoiceLines()
				.stream()
				.filter(Objects::nonNull)
				.filter(line -> isRachatEnergyLine(line.getAccountingArticle()))
				.collect(Collectors.toList());
	}

	private boolean isRachatEnergyLine(AccountingArticle article) {
		return article != null && article.getCode().matches(RACHAT_ENERGIE_ARTICLE_CODE);
	}
}
