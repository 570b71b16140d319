/*
 * Runs a three-step batch over invoices and "AVANCE_SUR_CONSOMMATION" security deposits, in a
 * fixed order. First a native SQL update sets the cf_incident flag on invoices under a dunning or
 * payment plan, or overdue and unpaid. Next, validated deposits created on or before the date two
 * years back are cancelled. Last, for each locked deposit with a transaction dated on or before
 * that cutoff, the billing account is checked for flagged invoices from the last two years.
 * Accounts with none get a negative one-shot charge equal to the deposit balance, then an
 * automatic refund. The flag update runs first so that the eligibility check sees invoices flagged
 * in this same run.
 */
package eec.epi.scripts.factu;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.apiv2.securityDeposit.ImmutableSecurityDepositCancelInput;
import org.cyberix.apiv2.securityDeposit.SecurityDepositCancelInput;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositOperationEnum;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDepositTransaction;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.script.Script;
import org.cyberix.service.securityDeposit.impl.SecurityDepositService;
import org.cyberix.service.securityDeposit.impl.SecurityDepositTransactionService;

/**
 * Script qui gere le remboursement du solde des depots de garantie si aucun incident sur les deux dernieres annees
 */
public class RemboursementAvanceSurConsoScript extends Script {

	private static final String OCC_TEMPLATE_ADJ_SD_CODE = "ADJ_SD";
	private final InvoiceService invoiceService = (InvoiceService) getServiceInterface(InvoiceService.class.getSimpleName());
	private final SecurityDepositService securityDepositService = (SecurityDepositService) getServiceInterface(SecurityDepositService.class.getSimpleName());
	private final SubscriptionService subscriptionService = (SubscriptionService) getServiceInterface(SubscriptionService.class.getSimpleName());
	private final SecurityDepositTransactionService securityDepositTransactionService = (SecurityDepositTransactionService) getServiceInterface(SecurityDepositTransactionService.class.getSimpleName());


	@Override
	public void execute(Map<String, Object> context) throws BusinessException {
		updateIncidentForEligibleInvoices();

		cancelTwoYearsOldValidatedSD();

		handleRemboursementForEligibileSD();
	}

	/**
	 * Annule les depot de garantie de type AVANCE_SUR_CONSOMMATION crees plus de deux ans et qui les status est VALIDATED
	 */
	public void cancelTwoYearsOldValidatedSD() {
		// One cancel input, carrying a fixed reason, is built once and shared by every
		// cancellation below.
		SecurityDepositCancelInput securityDepositCancelInput = ImmutableSecurityDepositCancelInput.builder()
				.cancelReason("Activation à tord!")
				.build();

		// "toRangeInclusive auditable.created" keeps deposits created on or before the cutoff; the
		// cutoff is taken from the current time when the method runs.
		List<SecurityDeposit> securityDeposits = securityDepositService.list(new PaginationConfiguration(Map.of(
				"status", SecurityDepositStatusEnum.VALIDATED,
				"template.templateName", "AVANCE_SUR_CONSOMMATION",
				"toRangeInclusive auditable.created", DateUtils.addYearsToDate(new Date(), -2)
		)));

		// Deposits are cancelled one at a time by id, so a failure part way through leaves the
		// earlier ones already cancelled.
		securityDeposits.forEach(securityDeposit -> securityDepositService.cancel(securityDeposit.getId(), securityDepositCancelInput));
	}

	/**
	 * Gere le remboursement des depots de garantie de type AVANCE_SUR_CONSOMMATION verrouilles depuis plus de 2 ans et n'ayant aucun incident payement sur deux derniers annees
	 */
	public void handleRemboursementForEligibileSD() {
		List<SecurityDepositTransaction> twoYearsOldLockedSDT = getTwoYearsOldLockedSDT();

		// A null or empty result ends the step with only a log line; no charge or refund is made.
		if (twoYearsOldLockedSDT == null || twoYearsOldLockedSDT.isEmpty()) {
			log.info("Aucun dépôt de garantie verrouillé depuis deux ans trouvé !");
			return;
		}

		// A deposit can have several old transactions, so distinct() collapses repeats before the
		// eligibility check and keeps a single charge and refund per deposit.
		twoYearsOldLockedSDT.stream()
				.map(SecurityDepositTransaction::getSecurityDeposit)
				.distinct()
				.filter(securityDeposit -> isEligibleBA(securityDeposit.getBillingAccount()))
				.forEach(securityDeposit -> {
					// The charge is applied before the refund; both calls receive the same deposit
					// object.
					applyOSRemboursementCharge(securityDeposit);
					createRemboursement(securityDeposit);
				});
	}

	private void applyOSRemboursementCharge(SecurityDeposit securityDeposit) {
		// The charge's amount comes from unit price times quantity, so a balance of 5000 with
		// quantity -1 gives -5000 on the deposit's subscription.
		ApplyOneShotChargeInstanceRequestDto applyOneShotChargeInstanceRequestDto = new ApplyOneShotChargeInstanceRequestDto();
		applyOneShotChargeInstanceRequestDto.setSubscription(securityDeposit.getSubscription().getCode());
		applyOneShotChargeInstanceRequestDto.setOneShotCharge("CH_OS_REMBOURSEMENT_AVANCE_SUR_CONSOMMATION");
		applyOneShotChargeInstanceRequestDto.setUnitPrice(securityDeposit.getCurrentBalance());
		applyOneShotChargeInstanceRequestDto.setQuantity(BigDecimal.ONE.negate());
		subscriptionService.applyOneShotChargeInstance(applyOneShotChargeInstanceRequestDto, false);
	}

	private void createRemboursement(SecurityDeposit securityDeposit) {
		// Moves the deposit to AUTO_REFUND using the AUTO_REFUND_SECURITY_DEPOSIT operation; the
		// last argument is passed as null.
		securityDepositService.refund(securityDeposit, "Remboursement après 2ans", SecurityDepositOperationEnum.AUTO_REFUND_SECURITY_DEPOSIT,
				SecurityDepositStatusEnum.AUTO_REFUND, "AUTO-REFUND", null);
	}

	private boolean isEligibleBA(BillingAccount billingAccount) {
		// Lists the account's invoices dated on or after the date two years back.
		List<Invoice> invoices = invoiceService.list(new PaginationConfiguration(Map.of("billingAccount.id", billingAccount.getId(), "fromRangeInclusive invoiceDate",
				DateUtils.addYearsToDate(new Date(), -2))));

		// A null list counts as eligible; otherwise a single invoice whose cf_incident value is
		// Boolean true makes the account ineligible.
		return invoices == null || invoices.stream().noneMatch(invoice ->
				invoice.getCfValue("cf_incident") != null && ((Boolean) invoice.getCfValue("cf_incident")));

	}

	private List<SecurityDepositTransaction> getTwoYearsOldLockedSDT() {
		// "toRangeInclusive transactionDate" keeps transactions dated on or before the cutoff, and
		// only on LOCKED deposits of the template.
		return securityDepositTransactionService.list(new PaginationConfiguration(Map.of(
				"securityDeposit.status", SecurityDepositStatusEnum.LOCKED,
				"securityDeposit.template.templateName", "AVANCE_SUR_CONSOMMATION",
				"toRangeInclusive transactionDate", DateUtils.addYearsToDate(new Date(), -2))));
	}

	/**
	 * Updates invoices tied to a dunning collection plan or a payment plan, and unpaid invoices
	 * whose due date has passed. The flag is only ever set to true here and never reset.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void updateIncidentForEligibleInvoices() {
		// The CASE keeps cf_incident as an array whose first element holds {"boolean": true}. Null
		// cf_values become a new object; a missing, non-array or empty cf_incident is replaced;
		// otherwise only element 0's "boolean" is set. For example, an invoice due earlier than
		// now() with payment_status 'OPEN' matches the WHERE clause and is flagged, and an invoice
		// already flagged is written again with the same value.
		String updateQuery = """
				UPDATE billing_invoice 
				SET cf_values = 
				  CASE 
				    WHEN cf_values IS NULL THEN 
				      jsonb_set(CAST('{}' AS jsonb), '{cf_incident}', CAST('[{"boolean": true}]' AS jsonb), true) 
				    WHEN (cf_values -> 'cf_incident') IS NULL 
				      OR jsonb_typeof(cf_values -> 'cf_incident') <> 'array' 
				      OR jsonb_array_length(cf_values -> 'cf_incident') = 0 THEN 
				      jsonb_set(cf_values, '{cf_incident}', CAST('[{"boolean": true}]' AS jsonb), true) 
				    ELSE 
				      jsonb_set(cf_values, '{cf_incident,0,boolean}', to_jsonb(true), true) 
				  END 
				WHERE related_dunning_collection_plan_id IS NOT NULL 
				   OR payment_plan_id IS NOT NULL 
				   OR (due_date < now() AND payment_status != 'PAID')
				""";

		// The update covers the whole billing_invoice table with no bound parameters, and the
		// returned row count is not used.
		invoiceService.getEntityManager().createNativeQuery(updateQuery)
				.executeUpdate();
	}
}
