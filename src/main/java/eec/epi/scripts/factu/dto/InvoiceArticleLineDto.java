/*
 * Builds one XStream "line" element of an invoice from an accounting article and its invoice
 * lines. The private constructor only sets the identity fields (code, label, labelGroup,
 * sortIndex), so create must be used to fill the rest: it copies the tax rate, adds the amounts
 * and turns each rated transaction into a RatedItemDto. When a rated transaction has no EDR of its
 * own, the wallet operations behind it are grouped by meter and each group is merged into a single
 * EDRDto. The public addInvoiceLineValues can be called again on the same object to add further
 * invoice lines into the running totals, and period dates feed the day and month counts.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.Utils;
import eec.epi.constant.enums.offre.Offre;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;
import eec.epi.scripts.factu.TariffsSpecial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.XmlFacturationService;

/**
 * Fields marked XStreamAsAttribute are written as attributes of the "line" element; the unmarked
 * amount, date and list fields are written as child elements.
 */
@XStreamAlias("line")
public class InvoiceArticleLineDto {
	
	@XStreamAsAttribute
	protected String code;
	@XStreamAsAttribute
	protected Date periodStartDate;
	@XStreamAsAttribute
	protected Date periodEndDate;
	@XStreamAsAttribute
	protected int nbJours;
	@XStreamAsAttribute
	protected int  nbMois;
	@XStreamAsAttribute
	protected int sortIndex;
	@XStreamAsAttribute
	protected String taxCode;
	@XStreamAsAttribute
	protected BigDecimal taxPercent;
	@XStreamAsAttribute
	protected String label;
	@XStreamAsAttribute
	protected String description;
	@XStreamAsAttribute
	protected String labelGroup;
	@XStreamAsAttribute
	protected Integer totalGroup;
	
	/**
	 * The amount and quantity fields stay null until the first addInvoiceLineValues call; later
	 * calls add to them.
	 */
	protected BigDecimal unitAmountWithoutTax;
	protected BigDecimal amountWithoutTax;
	protected BigDecimal amountWithTax;
	protected BigDecimal amountTax;
	protected BigDecimal unitPrice;
	protected BigDecimal quantity;
    /**
     * Set to zero in the constructor, unlike the other totals, because addInvoiceLineValues adds
     * to it without a null check.
     */
    protected BigDecimal ristourneQuantity;

    protected Date usageDate;
	/**
	 * One entry per rated transaction of every invoice line passed through the service-aware
	 * addInvoiceLineValues.
	 */
	protected List<RatedItemDto> ratedItems;

    /**
     * When the invoice line has no subscription, the first subscription of its invoice is used,
     * and the AR_REMISES branch below only runs when one of the two is found.
     */
    private InvoiceArticleLineDto(AccountingArticle accountingArticle, InvoiceLine invoiceLine) {
        String tradingLanguage = invoiceLine.getBillingAccount().getTradingLanguage().getLanguageCode();
        Subscription subscription = invoiceLine.getSubscription();
        if (subscription == null && !invoiceLine.getInvoice().getSubscriptions().isEmpty()) {
            subscription = invoiceLine.getInvoice().getSubscriptions().get(0);
        }
        this.code = accountingArticle.getCode();
        this.labelGroup = accountingArticle.getInvoiceSubCategory().getDescription();
        // Any failure while reading or parsing cf_sort_index, such as a value that is not an
        // integer, falls back to sort index 10.
        try {
            this.sortIndex = Integer.parseInt(accountingArticle.getCfValues().getValue("cf_sort_index").toString());
        } catch (Exception e) {
            this.sortIndex = 10;
        }
        if (code.equals("AR_REMISES") &&
            subscription != null) {
            // Enum valueOf throws when the offer code does not name an Offre constant. For HTA
            // offers the group label and sort index set above are overridden.
            if (Offre.valueOf(subscription.getOffer().getCode()).isHTA()) {
                this.labelGroup = "Remises";
                this.sortIndex = 10;
            }
            // A missing custom field reaches fromCode as the text "null" through String.valueOf.
            // When no special tariff is found, or its label is empty, the article description for
            // the trading language is used as the label instead.
            TariffsSpecial trf = TariffsSpecial
                    .fromCode(String.valueOf(subscription.getCfValue(CustomFieldsSubscription.CODE_TARIF_SPECIAL.getCode())));
            this.label = trf == null || trf.getLabel().isEmpty()
                ? accountingArticle.getDescriptionI18nNotNull().get(tradingLanguage) == null
                    ? accountingArticle.getDescription()
                    : accountingArticle.getDescriptionI18n().get(tradingLanguage)
                : trf.getLabel();
        } else if (code.matches("AR_BT_(SUBVENTION_(RR|OS)|EST[12])")) {
            this.label = invoiceLine.getLabel();
        } else {
            this.label = accountingArticle.getDescriptionI18nNotNull().get(tradingLanguage) == null
                    ? accountingArticle.getDescription()
                    : accountingArticle.getDescriptionI18n().get(tradingLanguage);
        }
        ristourneQuantity =  BigDecimal.ZERO;
        ratedItems = new ArrayList<RatedItemDto>();

    }

    /**
     * The constructor must run first because addInvoiceLineValues adds into ristourneQuantity and
     * ratedItems, which the constructor sets up.
     */
    public static InvoiceArticleLineDto create(AccountingArticle accountingArticle, InvoiceLine invoiceLine, XmlFacturationService xmlFactServ) {
        InvoiceArticleLineDto invoiceArticleLine = new InvoiceArticleLineDto(accountingArticle, invoiceLine);
        invoiceArticleLine.addInvoiceLineValues(invoiceLine, xmlFactServ);
        return invoiceArticleLine;
    }

    private void addInvoiceLineValues(InvoiceLine invoiceLine, XmlFacturationService xmlFactServ) {
        // The tax rate is taken only from the invoice line given to create; lines added later
        // through the public overload do not change it.
        this.taxPercent = invoiceLine.getTaxRate();
        addInvoiceLineValues(invoiceLine);

        for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions()) {
            EDR edr = ratedTransaction.getEdr();
            List<EDRDto> edrDtos = new ArrayList<EDRDto>();
            // Without an EDR on the rated transaction, the EDR data is rebuilt from the wallet
            // operations that carry that rated transaction's id.
            if (edr == null) {
                List<WalletOperation> walletOperations = xmlFactServ.getWalletOperationService()
                        .listByRatedTransactionId(ratedTransaction.getId());
                if (walletOperations != null && !walletOperations.isEmpty()) {
                    // Regroupe les opérations par Compteur (P6) et Réseau (P2)
                     Map<String, List<WalletOperation>> groupedByMeter = walletOperations.stream()
                        .filter(wo -> wo.getEdr() != null) // Assure que l'EDR existe
                        .collect(Collectors.groupingBy(wo -> buildEdrGroupingKey(wo.getEdr())));

                    for (Map.Entry<String, List<WalletOperation>> entry : groupedByMeter.entrySet()) {
                        List<WalletOperation> operationsForMeter = entry.getValue();
                        if (!operationsForMeter.isEmpty()) {
                            EDRDto aggregatedEdrDto = buildAggregatedEdrDto(operationsForMeter, xmlFactServ);
                            if (aggregatedEdrDto != null) {
                                edrDtos.add(aggregatedEdrDto);
                            }
                        }
                    }
                }
            } else {
                edrDtos.add(new EDRDto(edr, xmlFactServ.getConsoService()));
            }
            // Applied after aggregation, so each EDRDto, including a merged one whose dateParam1
            // is already the latest operation date, passes through Utils.addDayToDate with 1
            // exactly once.
            edrDtos.forEach(edrDto -> edrDto.setDateParam1(Utils.addDayToDate(edrDto.getDateParam1(), 1)));
            // An empty EDR list is passed as null rather than as an empty list.
            ratedItems.add(new RatedItemDto(ratedTransaction, edrDtos.isEmpty() ? null : edrDtos));
        }
    }

    // Helper to build the map key for grouping EDRs by meter (P2 and P6)
    private String buildEdrGroupingKey(EDR edr) {
        String parameter2 = edr.getParameter2() == null ? "" : edr.getParameter2().trim();
        String parameter6 = edr.getParameter6() == null ? "" : edr.getParameter6().trim();
        return parameter2 + "|" + parameter6;
    }

    // Helper to build an aggregated EDRDto from a list of WalletOperations for the same meter
    private EDRDto buildAggregatedEdrDto(List<WalletOperation> operationsForMeter, XmlFacturationService xmlFactServ) {
        EDRDto aggregated = null;
        Integer maxParameter4 = null;
        Integer minParameter5 = null;
        BigDecimal sumDecimalParam1 = BigDecimal.ZERO;
        boolean hasDecimalParam1 = false; // Flag to track if any decimalParam1 was added

        boolean anyEstime = false;
        Date estimatedDateParam2 = null;


        for (WalletOperation operation : operationsForMeter) {
            EDR currentEdr = operation.getEdr();
            if (currentEdr == null) continue; // Should have been filtered already

            EDRDto currentDto = new EDRDto(currentEdr, xmlFactServ.getConsoService());

            // The first DTO is both the base and the return value, so any field not set below
            // keeps the first operation's value.
            if (aggregated == null) {
                aggregated = currentDto; // Start with the first one found
            }

            // Logique pour conserver la première date estimée
            if (currentDto.isEstime()) {
                anyEstime = true;
                if (currentDto.getDateParam2() != null) {
                    if (estimatedDateParam2 == null || currentDto.getDateParam2().before(estimatedDateParam2)) {
                        estimatedDateParam2 = currentDto.getDateParam2();
                    }
                }
            }

            // Aggregation logic
            Integer currentParameter4 = parseIntegerSafe(currentDto.getParameter4());
            // Values that are blank or not integers are skipped, so they never win the max or min.
            if (currentParameter4 != null && (maxParameter4 == null || currentParameter4 > maxParameter4)) {
                maxParameter4 = currentParameter4;
            }

            Integer currentParameter5 = parseIntegerSafe(currentDto.getParameter5());
            if (currentParameter5 != null && (minParameter5 == null || currentParameter5 < minParameter5)) {
                minParameter5 = currentParameter5;
            }

            if (currentDto.getDecimalParam1() != null) {
                sumDecimalParam1 = sumDecimalParam1.add(currentDto.getDecimalParam1());
                hasDecimalParam1 = true;
            }
        }

        if (aggregated == null) return null; // No operations were processed

        // Apply aggregated values back to the final EDRDto object
        if (maxParameter4 != null) {
             aggregated.setParameter4(maxParameter4.toString());
        }
        if (minParameter5 != null) {
             aggregated.setParameter5(minParameter5.toString());
        }

        // Recalculate Quantity (A Vérifier)
        if (maxParameter4 != null && minParameter5 != null) {
            // Only when both bounds were found, e.g. parameter4 values "120" and "150" and
            // parameter5 values "100" and "130" give 150 − 100 = 50.
            aggregated.setQuantity(BigDecimal.valueOf(maxParameter4).subtract(BigDecimal.valueOf(minParameter5)));
        }

        // Set summed decimalParam1
        if (hasDecimalParam1) {
            // Only set when at least one decimalParam1 was non-null; otherwise the first DTO's
            // value is kept.
            aggregated.setDecimalParam1(sumDecimalParam1);
        }

        // Determine aggregated dates
        Date maxOperationDate = operationsForMeter.stream()
            .map(WalletOperation::getOperationDate)
            .filter(Objects::nonNull)
            .max(Date::compareTo)
            .orElse(aggregated.getDateParam1()); // Fallback to first date's value

        // The latest operation date above and the earliest one here fall back to the first DTO's
        // dateParam1 and dateParam2 when no operation in the group has an operation date.
        Date minOperationDate = operationsForMeter.stream()
            .map(WalletOperation::getOperationDate)
            .filter(Objects::nonNull)
            .min(Date::compareTo)
            .orElse(aggregated.getDateParam2()); // Fallback to first date's value

        // Application des nouvelles dates
        aggregated.setDateParam1(maxOperationDate);

        // An estimated date wins over the earliest operation date and also marks the merged DTO as
        // estimated; when no estimated EDR has a dateParam2, the earliest operation date is used
        // instead.
        if (anyEstime && estimatedDateParam2 != null) {
            aggregated.setEstime(true);
            aggregated.setDateParam2(estimatedDateParam2);
        } else {
            aggregated.setDateParam2(minOperationDate);
        }

        // String fields like parameter2, parameter6, parameter1, parameter3, usageDate,
        // decimalParam3, decimalParam2 are taken from the first operation's EDR by default.

        return aggregated;
    }

    // Helper to safely parse String to Integer
    private Integer parseIntegerSafe(String value) {
        // Returns null for null, blank or non-integer text, e.g. " 42 " gives 42 but "4.5" gives
        // null, so callers can skip bad values instead of failing.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // Return null to allow processing to continue
            return null;
        }
    }

    /**
     * Adds one invoice line into the running totals: each total starts from the first line's value
     * and then grows by each later line's value, so with two lines of amountWithoutTax 10 and 5
     * the total is 15. unitPrice is added up the same way. Period dates are overwritten by every
     * line that has a validity, so the last one wins.
     */
    public void addInvoiceLineValues(InvoiceLine invoiceLine) {
		if (invoiceLine.getValidity() != null) {
			this.periodStartDate = invoiceLine.getValidity().getFrom();
			this.periodEndDate = invoiceLine.getValidity().getTo();
			updatePeriodDurations();
		}
        this.amountWithoutTax = amountWithoutTax == null ?
        invoiceLine.getAmountWithoutTax() :
        amountWithoutTax.add(invoiceLine.getAmountWithoutTax());
        amountWithTax  = amountWithTax == null ?
        invoiceLine.getAmountWithTax(): amountWithTax.add(invoiceLine.getAmountWithTax());
        amountTax = amountTax == null ?
        invoiceLine.getAmountTax() : amountTax.add(invoiceLine.getAmountTax());
        unitPrice = unitPrice == null ? 
        invoiceLine.getUnitPrice() : unitPrice.add(invoiceLine.getUnitPrice());
        quantity = quantity == null ?
        invoiceLine.getQuantity() : quantity.add(invoiceLine.getQuantity());
        // The custom field is read through toString into a BigDecimal; a missing field adds zero.
        ristourneQuantity = ristourneQuantity.add(invoiceLine.getCfValue("cf_ristourne_quantity") != null ?
        new BigDecimal(invoiceLine.getCfValue("cf_ristourne_quantity").toString()) : BigDecimal.ZERO);
	}


	/**
	 * nbJours counts whole days inclusively between the two dates in the default time zone: adding
	 * each instant's zone offset turns them into local wall-clock milliseconds, so a
	 * daylight-saving change does not remove a day. For example, midnight on the 1st to midnight
	 * on the 31st is 30 days of difference, plus 1, giving 31. Partial days are dropped by integer
	 * division. Both counts are zero when either date is missing.
	 */
	public void updatePeriodDurations() {
		if (periodStartDate != null && periodEndDate != null) {
			TimeZone tz = TimeZone.getDefault();
			long localEnd = periodEndDate.getTime() + tz.getOffset(periodEndDate.getTime());
			long localStart = periodStartDate.getTime() + tz.getOffset(periodStartDate.getTime());
			nbJours = (int) ((localEnd - localStart) / (1000 * 60 * 60 * 24)) + 1;
			nbMois = calculateMonthsFromDays(periodStartDate, periodEndDate);
    	} else {
			nbJours = 0;
			nbMois = 0;
    	}
	}
	
	/**
	 * Despite the parameter name, the value is added to quantity, which starts from that value
	 * when quantity is still null.
	 */
	public void addQuantity(BigDecimal amountWithoutTax) {
     	quantity = quantity == null ? amountWithoutTax : quantity.add(amountWithoutTax);
    }

	/**
     * Calcule le nombre de mois entre deux dates, y compris les mois partiels
     * Si la période ne commence pas le premier jour du mois ou ne finit pas le dernier jour,
     * calcule au prorata des jours
     * 
     * @param from Date de début
     * @param to Date de fin
     * @return Nombre de mois, partie décimale tronquée
     */
	private int calculateMonthsFromDays(Date from, Date to) {
		if (from == null || to == null || !from.before(to)) {
			return 0;
		}
		
		Calendar calFrom = Calendar.getInstance();
        calFrom.setTime(from);
        
        Calendar calTo = Calendar.getInstance();
        calTo.setTime(to);
        
        BigDecimal totalMonthFraction = BigDecimal.ZERO;
        
        // Itérer sur chaque mois présent dans la période
        Calendar current = (Calendar) calFrom.clone();
        // Loops month by month up to and including the end date's month, comparing year first so
        // periods that cross a year boundary work.
        while (current.get(Calendar.YEAR) < calTo.get(Calendar.YEAR) || 
               (current.get(Calendar.YEAR) == calTo.get(Calendar.YEAR) && 
                current.get(Calendar.MONTH) <= calTo.get(Calendar.MONTH))) {
            
            int daysInMonth = current.getActualMaximum(Calendar.DAY_OF_MONTH);
            int dayStart = current.get(Calendar.DAY_OF_MONTH);
            int dayEnd = daysInMonth;
            
            // Ajuster pour le premier mois
            if (current.get(Calendar.YEAR) == calFrom.get(Calendar.YEAR) && 
                current.get(Calendar.MONTH) == calFrom.get(Calendar.MONTH)) {
                dayStart = calFrom.get(Calendar.DAY_OF_MONTH);
            }
            
            // Ajuster pour le dernier mois
            if (current.get(Calendar.YEAR) == calTo.get(Calendar.YEAR) && 
                current.get(Calendar.MONTH) == calTo.get(Calendar.MONTH)) {
                dayEnd = calTo.get(Calendar.DAY_OF_MONTH);
            }
            
            // Calculer la fraction du mois pour cette période
            int daysInThisMonth = dayEnd - dayStart + 1;
            BigDecimal monthFraction = BigDecimal.valueOf(daysInThisMonth)
                    .divide(BigDecimal.valueOf(daysInMonth), 12, RoundingMode.HALF_UP);
            
            totalMonthFraction = totalMonthFraction.add(monthFraction);
            
            // Passer au mois suivant
            current.add(Calendar.MONTH, 1);
            // After the first month, later months begin on day 1; add comes before set, so a start
            // on day 31 is first clamped to the next month's last day and then reset to 1.
            current.set(Calendar.DAY_OF_MONTH, 1);
        }
        
        // Retourner le résultat sans décimales
        return totalMonthFraction.setScale(0, RoundingMode.DOWN).intValue();

	}

	// Getters
	public String getCode() {
		return code;
	}

	public Date getPeriodStartDate() {
		return periodStartDate;
	}

	public Date getPeriodEndDate() {
		return periodEndDate;
	}

	public int getNbJours() {
		return nbJours;
	}

	public int getNbMois() {
		return nbMois;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public BigDecimal getTaxPercent() {
		return taxPercent;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}
	public String getLabelGroup() {
		return labelGroup;
	}

	public Integer getTotalGroup() {
		return totalGroup;
	}

	public BigDecimal getUnitAmountWithoutTax() {
		return unitAmountWithoutTax;
	}

	public BigDecimal getAmountWithoutTax() {
		return amountWithoutTax;
	}

	public BigDecimal getAmountWithTax() {
		return amountWithTax;
	}

	public BigDecimal getAmountTax() {
		return amountTax;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

    public  BigDecimal getRistourneQuantity() {
        return ristourneQuantity;
    }

	public Date getUsageDate() {
		return usageDate;
	}

	public List<RatedItemDto> getRatedItems() {
		return ratedItems;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPeriodStartDate(Date periodStartDate) {
		this.periodStartDate = periodStartDate;
	}

	public void setPeriodEndDate(Date periodEndDate) {
		this.periodEndDate = periodEndDate;
	}

	public void setNbJours(int nbJours) {
		this.nbJours = nbJours;
	}

	public void setNbMois(int nbMois) {
		this.nbMois = nbMois;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}

	public void setTaxPercent(BigDecimal taxPercent) {
		this.taxPercent = taxPercent;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabelGroup(String labelGroup) {
		this.labelGroup = labelGroup;
	}

	public void setTotalGroup(Integer totalGroup) {
		this.totalGroup = totalGroup;
	}

	public void setUnitAmountWithoutTax(BigDecimal unitAmountWithoutTax) {
		this.unitAmountWithoutTax = unitAmountWithoutTax;
	}

	public void setAmountWithoutTax(BigDecimal amountWithoutTax) {
		this.amountWithoutTax = amountWithoutTax;
	}

	public void setAmountWithTax(BigDecimal amountWithTax) {
		this.amountWithTax = amountWithTax;
	}

	public void setAmountTax(BigDecimal amountTax) {
		this.amountTax = amountTax;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setRistourneQuantity(BigDecimal ristourneQuantity) {
		this.ristourneQuantity = ristourneQuantity;
	}

	public void setUsageDate(Date usageDate) {
		this.usageDate = usageDate;
	}

	public void setRatedItems(List<RatedItemDto> ratedItems) {
		this.ratedItems = ratedItems;
	}

}
