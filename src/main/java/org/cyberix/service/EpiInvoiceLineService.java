/*
 * Creates and maintains invoice lines, including the discount lines derived from a discounted
 * line. addDiscountPlanInvoiceLine walks the discount plan items in final-sequence order and
 * persists one discount line per item, stopping after an item flagged as last. It then stores the
 * total discount on the source line. The static helpers initInvoiceLine, setInvoiceKey and
 * buildInvoiceKey fill a new line and its grouping key. The recompute methods and applyTaxRate
 * derive tax and with-tax amounts at two decimals, HALF_DOWN.
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringJoiner;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;
import org.cyberix.commons.utils.NumberUtils;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineTaxModeEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.catalog.DiscountPlanItem;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.cyberix.repository.InvoiceLineRepository;
import org.cyberix.service.catalog.impl.DiscountPlanItemService;
import org.cyberix.service.catalog.impl.TaxService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InvoiceLine service implementation.
 *
 */
@Stateless
public class EpiInvoiceLineService extends InvoiceLineRepository {

	private static final Logger log = LoggerFactory.getLogger(EpiInvoiceLineService.class);

	@Inject
	DiscountPlanItemService discountPlanItemService;

	@Inject
	private TaxService taxService;

	@Inject
	EpiRatedTransactionService epiRatedTransactionService;

	/**
	 * Separator placed between the parts of an invoice key.
	 */
	private static final String UNDERSCORE_SEPARATOR = "_";

	/**
	 * The list is sorted in place, so it must be mutable and the caller sees it reordered. The
	 * rounding settings come from appProvider and apply to the derived amounts.
	 */
	@SuppressWarnings("deprecation")
	public void addDiscountPlanInvoiceLine(List<DiscountPlanItem> discountItems, InvoiceLine invoiceLine, Invoice invoice) {

		BigDecimal invoiceLineDiscountAmount = BigDecimal.ZERO;

		int rounding = appProvider.getRounding();
		RoundingModeEnum roundingMode = appProvider.getRoundingMode();

		discountItems.sort(Comparator.comparing(DiscountPlanItem::getFinalSequence));
		for (DiscountPlanItem discountPlanItem : discountItems) {
			AccountingArticle accountingArticle = discountPlanItem.getAccountingArticle();
			if(accountingArticle == null) {
				accountingArticle = invoiceLine.getAccountingArticle();
			}
			InvoiceLine discountInvoice = new InvoiceLine(invoiceLine, invoice);
			// La ligne de remise reprend le statut de la ligne remisee
			discountInvoice.setStatus(invoiceLine.getStatus());
			// A null discount amount is not added to the running total.
			BigDecimal discountAmount = discountPlanItemService.getDiscountAmount(invoiceLine.getUnitPrice(), discountPlanItem, null, invoice, invoiceLine, Collections.emptyList(), null);

			if(discountAmount != null) {
				invoiceLineDiscountAmount = invoiceLineDiscountAmount.add(discountAmount);
			}

			// Later lines read index 0 as the amount without tax, index 1 as the amount with tax
			// and index 2 as the tax, each per unit.
			BigDecimal[] amounts = NumberUtils.computeDerivedAmounts(discountAmount, discountAmount, invoiceLine.getTaxRate(), appProvider.isEntreprise(), rounding, roundingMode.getRoundingMode());
			BigDecimal discountValue = discountPlanItemService.getDiscountAmountOrPercent(invoice, invoiceLine, null, invoiceLine.getUnitPrice(), discountPlanItem, null, Collections.emptySet(), null);
			//Creation de la ligne de remise

			BigDecimal quantity =  invoiceLine.getQuantity();
			discountInvoice.setLabel("Remises" + " - " + invoiceLine.getLabel());
			discountInvoice.setUnitPrice(discountAmount);
			// Only a positive quantity gives a non-zero amount; for example, quantity 3 with a
			// unit amount of -2 gives -6.
			discountInvoice.setAmountWithoutTax(quantity.compareTo(BigDecimal.ZERO) > 0 ? quantity.multiply(amounts[0]) : BigDecimal.ZERO);
			//Lien vers la ligne remisee
			discountInvoice.setDiscountedInvoiceLine(invoiceLine);

			// The pattern matches exactly two characters: 2, 6 or 7 followed by a literal x. Such
			// lines get TAX_00 through applyTaxRate, which recomputes the tax from the amount
			// without tax set above. All other lines copy the source rate and scale the per-unit
			// amounts by the quantity.
			String codeTarifSpecial = invoiceLine.getSubscription() != null ? (String) invoiceLine.getSubscription().getCfValue("cf_code_tarif_special") : null;
			if (codeTarifSpecial != null && codeTarifSpecial.matches("[267]x")) {
				applyTaxRate(discountInvoice, "TAX_00");
			} else {
				discountInvoice.setTaxRate(invoiceLine.getTaxRate());
				discountInvoice.setAmountTax(quantity.multiply(amounts[2]));
				discountInvoice.setAmountWithTax(quantity.multiply(amounts[1]));
			}
			discountInvoice.setRawAmount(discountAmount);
			discountInvoice.setAccountingArticle(accountingArticle);
			discountInvoice.setDiscountPlan(discountPlanItem.getDiscountPlan());
			discountInvoice.setDiscountPlanItem(discountPlanItem);
			discountInvoice.setSequence(discountPlanItem.getSequence());
			discountInvoice.setDiscountPlanType(discountPlanItem.getDiscountPlanItemType());
			discountInvoice.setDiscountValue(discountValue);

			create(discountInvoice);

			// The flagged item's line is still persisted before the loop stops.
			if(BooleanUtils.isTrue(discountPlanItem.getLastDiscount())) {
				break;
			}
		}

		// The per-unit discounts are multiplied by the quantity, and the sign is dropped. For
		// example, discounts of -2 and -1 with quantity 4 give 12.
		invoiceLine.setDiscountAmount(invoiceLineDiscountAmount.multiply(invoiceLine.getQuantity()).abs());
	}


	/**
	 * The line is reloaded by id so that a detached instance can be passed in. Its rated
	 * transactions are removed through their service before the line itself is removed.
	 */
	@Override
	public void remove(InvoiceLine invoiceLine) {
		// Reattach
		invoiceLine = findById(invoiceLine.getId());

		if (invoiceLine.getRatedTransactions() != null) {
			for (RatedTransaction rt : invoiceLine.getRatedTransactions()) {
				epiRatedTransactionService.remove(rt);
			}
		}

		super.remove(invoiceLine);
	}


	/**
	 * The invoice's billing account and run take precedence; the source line only fills the ones
	 * still null. A null subscription leaves the user account null. The key is set after the
	 * account and run because buildInvoiceKey reads them.
	 */
	public static InvoiceLine initInvoiceLine(Invoice invoice, Subscription subscription, InvoiceLine sourceLine) {
		InvoiceLine invoiceLine = new InvoiceLine();
		invoiceLine.setInvoice(invoice);
		if(invoice != null) {
			invoiceLine.setBillingAccount(invoice.getBillingAccount());
			invoiceLine.setBillingRun(invoice.getBillingRun());
		}
		invoiceLine.setSubscription(subscription);
		invoiceLine.setUserAccount(subscription != null ? subscription.getUserAccount() : null);

		if(sourceLine != null) {
			if(invoiceLine.getBillingAccount() == null) {
				invoiceLine.setBillingAccount(sourceLine.getBillingAccount());
			}
			if(invoiceLine.getBillingRun() == null) {
				invoiceLine.setBillingRun(sourceLine.getBillingRun());
			}
			setInvoiceKey(sourceLine, invoiceLine);

			invoiceLine.setAccountingArticle(sourceLine.getAccountingArticle());
			invoiceLine.setTaxMode(sourceLine.getTaxMode());
			invoiceLine.setTax(sourceLine.getTax());
			invoiceLine.setTaxRate(sourceLine.getTaxRate());
			invoiceLine.setLabel(sourceLine.getLabel());

			// le statut est repris de la ligne source
			invoiceLine.setStatus(sourceLine.getStatus());
		}
		return invoiceLine;
	}

	public static void setInvoiceKey(InvoiceLine originLine, InvoiceLine newInvoiceLine) {
		// The source line's key is reused when it is not blank; otherwise a key is built from the
		// new line and its own billing run.
		newInvoiceLine.setInvoiceKey(StringUtils.isNotBlank(originLine.getInvoiceKey()) ? originLine.getInvoiceKey() : buildInvoiceKey(newInvoiceLine, newInvoiceLine.getBillingRun()));
	}

	/**
	 * The key joins the billing account, seller, invoice type and payment method ids with
	 * underscores. A null id keeps its slot as an empty string, except the seller, which is
	 * omitted. For example, account 12, seller 3, type 1, no payment method and subscription 40
	 * under a subscription cycle give "12_3_1__40". The open order number is appended as is.
	 */
	public static String buildInvoiceKey(InvoiceLine invoiceLine, BillingRun billingRun) {
		StringJoiner invoiceKey = new StringJoiner(UNDERSCORE_SEPARATOR);
		invoiceKey.add(formatEntityId(invoiceLine.getBillingAccount()));
		if (invoiceLine.getSeller() != null)
			invoiceKey.add(formatId(invoiceLine.getSeller().getId()));
		invoiceKey.add(formatId(invoiceLine.getInvoiceTypeId()));
		invoiceKey.add(formatId(invoiceLine.getPaymentMethodId()));
		if(billingRun!=null && billingRun.getBillingCycle()!=null) {
			if (BillingEntityTypeEnum.SUBSCRIPTION == billingRun.getBillingCycle().getType())
				invoiceKey.add(formatEntityId(invoiceLine.getSubscription()));
			if (BillingEntityTypeEnum.ORDER == billingRun.getBillingCycle().getType())
				invoiceKey.add(formatEntityId(invoiceLine.getCommercialOrder()));
		}
		if(invoiceLine.getOpenOrderNumber() != null) {
			invoiceKey.add(invoiceLine.getOpenOrderNumber());
		}
		return invoiceKey.toString();
	}

	public static String formatEntityId(BaseEntity entity) {
		return formatId(entity == null ? null : entity.getId());
	}

	public static String formatId(Long id) {
		return id == null ? "" : String.valueOf(id);
	}

	public void recomputeLineAmountsFromAmountWithoutTax(InvoiceLine invoiceLine, BigDecimal amountWithoutTax) {
		// The amount without tax also serves as the tax base.
		recomputeLineAmountsFromAmountWithoutTax(invoiceLine, amountWithoutTax, amountWithoutTax);
	}

	public void recomputeLineAmountsFromAmountWithoutTax(InvoiceLine invoiceLine, BigDecimal amountWithoutTax, BigDecimal taxBaseAmount) {
		// The rate is the line's rate, then the tax's percent, then zero. For example, a base of
		// 100.00 at 20 gives a tax of 20.00 and 120.00 with tax. HALF_DOWN rounds 0.125 to 0.12.
		BigDecimal taxRate = invoiceLine.getTaxRate() != null ? invoiceLine.getTaxRate() : (invoiceLine.getTax() != null && invoiceLine.getTax().getPercent() != null ? invoiceLine.getTax().getPercent() : BigDecimal.ZERO);
		BigDecimal amountTax = taxBaseAmount.multiply(taxRate).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_DOWN);

		invoiceLine.setAmountWithoutTax(amountWithoutTax);
		invoiceLine.setAmountTax(amountTax);
		invoiceLine.setAmountWithTax(amountWithoutTax.add(amountTax));
	}

	/**
	 * The amount without tax must already be set, since the tax is derived from it at two
	 * decimals.
	 */
	public void applyTaxRate(InvoiceLine invoiceLine, String taxCode) {
		Tax tax = taxService.findByCode(taxCode);
		invoiceLine.setTax(tax);
		invoiceLine.setTaxMode(InvoiceLineTaxModeEnum.TAX);
		invoiceLine.setTaxRate(tax.getPercent());
		invoiceLine.setAmountTax(invoiceLine.getAmountWithoutTax().multiply(tax.getPercent()).divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_DOWN));
		invoiceLine.setAmountWithTax(invoiceLine.getAmountWithoutTax().add(invoiceLine.getAmountTax()));
	}
}
