/*
 * Builds and stores an export JSON payload for each invoice id, one id at a time.
 * initJobAndGetDataToProcess runs first: it reads the run count, seller list and period start day
 * into fields and asks BiztalkService for the ids. The parent then calls
 * createOrUpdateBiztalkPayload once per id, which reads those fields, so they must be set before
 * any item is processed. Invoices of a listed seller get the aggregated payload, which uses the
 * period start day, and all others get the plain payload. A failure on one invoice is recorded on
 * the result and does not stop the rest.
 */
package org.cyberix.admin.job.aggregation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.biztalk.BiztalkService;
import org.cyberix.service.exportorder.ExportOrderService;
import org.cyberix.service.invoice.InvoiceServiceIngenico;

@Stateless
public class AggregationPayloadJobBean extends IteratorBasedJobBean<Long> {

	private static final long serialVersionUID = -1117556720357725853L;

	/**
	 * After init, -1 has been replaced by the processor count, for example 8 on an eight-core
	 * host.
	 */
	private Long nbRuns;

	private Integer periodStartDay;

	private List<String> sellers = new ArrayList<>();

	@Inject
	private ExportOrderService exportOrderService;

	@Inject
	private InvoiceService invoiceService;

	@Inject
	private BiztalkService biztalkService;

	@Inject
	private InvoiceServiceIngenico invoiceServiceIngenico;

	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
		// Passes the init and per-item callbacks to the parent and leaves the remaining three
		// arguments null.
		super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::createOrUpdateBiztalkPayload, null, null, null);
	}

	private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

		// The stored value must be a Number, or this cast throws.
		nbRuns = ((Number) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1)).longValue();

		// Seller codes whose invoices get an aggregated payload, separated by ';'
		this.sellers = Arrays
				.asList(((String) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "CF_SELLER_LIST", "")).split(";"));

		var periodStartDayValue = this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "CF_BILLING_PERIOD_START_DAY", 25);

		// Any value that is not a Number, such as a stored string, falls back to 25; a Long of 10
		// becomes the int 10.
		this.periodStartDay = periodStartDayValue instanceof Number ? ((Number) periodStartDayValue).intValue() : 25;

		// -1 means one run per available processor
		if (nbRuns == -1) {
			nbRuns = (long) Runtime.getRuntime().availableProcessors();
		}
		return biztalkService.initJobAndGetDataToProcess();
	}

	private void createOrUpdateBiztalkPayload(Long invoiceId, JobExecutionResultImpl jobExecutionResult) {
		try {
			// Requests the subscription and tradingCountry associations along with the invoice.
			Invoice invoice = invoiceService.findById(invoiceId, Arrays.asList("subscription", "tradingCountry"));

			Map<String, String> materialMap = this.biztalkService.getAllMaterialsFromSeller(invoice.getSeller(), jobExecutionResult);

			log.info("{}", materialMap);

			String exportJson = null;

			// The seller code must match an entry exactly, so an entry written as " S1" with a
			// leading space does not match S1.
			if (this.sellers.contains(invoice.getSeller().getCode())) {
				exportJson = this.biztalkService.createBiztalkPayloadAggreged(invoice, materialMap, jobExecutionResult, this.periodStartDay);
			} else {
				exportJson = this.biztalkService.createBiztalkPayload(invoice, materialMap, jobExecutionResult);
			}
			log.info("Generating and storing exportJSON for invoice : {}", invoiceId);
			invoiceServiceIngenico.updateJsonPayload(invoice, exportJson);
		} catch (Exception e) {
			// The exception is not rethrown: the item is counted as an error, its message is added
			// to the report, and the next id is still processed.
			Log.error(e.getMessage());
			jobExecutionResult.addNbItemsProcessedWithError(1L);
			jobExecutionResult.addReport(e.getMessage());
		}

	}

	/**
	 * Returning true asks the parent to run each invoice in a new transaction, so a failing
	 * payload does not undo those already stored.
	 */
	@Override
	protected boolean isProcessItemInNewTx() {
		return true;
	}
}
