/*
 * Builds the XStream "subCategory" element for one invoice sub-category from its invoice lines.
 * create groups the lines by accounting article into InvoiceArticleLineDto objects and sorts them.
 * It then runs a fixed series of in-place passes over that one shared list, and each pass mutates
 * the DTOs that the next pass reads. Rated items are pooled, EDRs are reduced to one per meter,
 * estimated quantities are applied, lines with the same price are merged, and day counts are
 * adjusted. The constructor then sums the line amounts into an integer total and copies it onto
 * every line.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceSubCategory;
import org.cyberix.service.XmlFacturationService;

/**
 * XStream writes code, label, total and sortIndex as attributes of the element; the two line lists
 * become nested content.
 */
@XStreamAlias("subCategory")
public class SubCategoryDto {
	@XStreamAsAttribute
	protected String code;
	
	@XStreamAsAttribute
	protected String label;
	
	@XStreamAsAttribute
	protected Integer total;

	@XStreamAsAttribute
	protected Integer sortIndex;
	
	List<InvoiceArticleLineDto> lines;
	/**
	 * Left null when the three-argument constructor is used.
	 */
	List<InvoiceArticleLineDto> linesDiscounts;
	
	public SubCategoryDto(InvoiceSubCategory invoiceSubCategory, List<InvoiceArticleLineDto> articleLines, String tradingLanguage) {
		// Delegates with no discount lines, so linesDiscounts stays null.
		this(invoiceSubCategory, articleLines, null,tradingLanguage);
	}
		
	public SubCategoryDto(InvoiceSubCategory invoiceSubCategory, List<InvoiceArticleLineDto> articleLines, List<InvoiceArticleLineDto> articleLinesDiscounts, String tradingLanguage) {
		setCode(invoiceSubCategory.getCode());
		// Uses the description translated for the trading language when the null-safe map has one
		// for it, and otherwise the plain description.
		setLabel(invoiceSubCategory.getDescriptionI18nNullSafe().get(tradingLanguage) == null ? invoiceSubCategory.getDescription() : invoiceSubCategory.getDescriptionI18n().get(tradingLanguage) );
		setSortIndex(invoiceSubCategory.getSortIndex());
		this.lines = articleLines;
		this.linesDiscounts = articleLinesDiscounts;
		this.total = 0;
		
		// Requires non-null articleLines and amounts. Amounts are summed exactly and only the sum
		// is truncated by intValue, so 10.60 + 5.70 gives 16.
		BigDecimal sumAmounts = BigDecimal.ZERO;
		for (InvoiceArticleLineDto invoiceArticleLineDto : this.lines) {
			sumAmounts = sumAmounts.add(invoiceArticleLineDto.getAmountWithoutTax());
		}
		this.total = sumAmounts.intValue();
		// Every line gets the same sub-category total, so each line can show its group's sum.
		for (InvoiceArticleLineDto invoiceArticleLineDto : this.lines) {
			invoiceArticleLineDto.setTotalGroup(this.total);
		}

	}

	/**
	 * Expects non-null invoiceLines whose accounting articles are non-null, because groupingBy
	 * rejects null keys. It also expects a billing account with a trading language.
	 */
	public static SubCategoryDto create(InvoiceSubCategory subCategory, List<InvoiceLine> invoiceLines, BillingAccount ba, XmlFacturationService xmlFactServ) {
		
		List<InvoiceArticleLineDto> articleLines = new ArrayList<InvoiceArticleLineDto>();
		// groupingBy builds a plain hash map, so articles come out in no defined order; the sort
		// below sets the final order.
		Map<AccountingArticle, List<InvoiceLine>> linesByArticle = invoiceLines.stream().collect(Collectors.groupingBy(InvoiceLine::getAccountingArticle));
		
		for (AccountingArticle accountingArticle : linesByArticle.keySet()) {
			
			// One DTO is made per invoice line, unless the article has several lines and its code
			// matches the pattern. In that case all its lines fold into one DTO. For example, two
			// lines of a matching code give one DTO: it is created from the first line, and the
			// second is merged with addInvoiceLineValues.
			if(linesByArticle.get(accountingArticle).size()==1 || !accountingArticle.getCode().matches("AR_(REMISES|(BT|HTA)_(|[A-Z]+_)(RACHAT_ENER|RED_CPT|TAX_COM))")) {
				linesByArticle.get(accountingArticle).forEach(invoiceLine -> {
						articleLines.add(InvoiceArticleLineDto.create(invoiceLine.getAccountingArticle(), invoiceLine, xmlFactServ));	
					});
			} else {
				// A one-slot array holds the DTO being built, because the lambda can only capture
				// effectively final locals.
				InvoiceArticleLineDto[] invoiceArticleLinesDto = new InvoiceArticleLineDto[] {null};
				linesByArticle.get(accountingArticle).forEach(invoiceLine -> {
					if (invoiceArticleLinesDto[0]==null) {
						invoiceArticleLinesDto[0] = InvoiceArticleLineDto.create(accountingArticle, invoiceLine, xmlFactServ);
					}else {
						invoiceArticleLinesDto[0].addInvoiceLineValues(invoiceLine);
					}
				});
				articleLines.add(invoiceArticleLinesDto[0]);
			}
		}

		// Sorts by sort index, then by period start, with null starts last; List.sort is stable,
		// so ties keep their earlier order.
		articleLines.sort(Comparator
			.comparingInt(InvoiceArticleLineDto::getSortIndex)
			.thenComparing(InvoiceArticleLineDto::getPeriodStartDate, Comparator.nullsLast(Comparator.naturalOrder()))
		);
		// The order of these passes matters. Rated items must be pooled on the first line of each
		// code before EDRs are reduced per rated item. Estimated quantities must read line
		// quantities before the unit-price merge changes them.
		aggregateEaRatedItemsByPostAndMeter(articleLines);
		aggregateEdrsByRatedItem(articleLines);
		applyEstimatedEaQuantities(articleLines);
		// Merging removes lines from articleLines, so only the surviving lines reach the
		// constructor.
		aggregateLinesByUnitPrice(articleLines);
		
		// Runs after the merge, so "last" means the last surviving line of each code in sorted
		// order.
		decrementNbJoursForLastLinePerCode(articleLines);
		
		// The label language comes from the billing account, not from the sub-category.
		return new SubCategoryDto(subCategory, articleLines, ba.getTradingLanguage().getLanguageCode());
	}
	
	/**
	 * Pour chaque groupe de lignes dont le code est du format AR_BT_X_EA (ou AR_BT_X_EA_JOUR|NUIT|HP|HC),
	 * décrémente nbJours de la dernière entrée uniquement.
	 */
	private static void decrementNbJoursForLastLinePerCode(List<InvoiceArticleLineDto> articleLines) {
		// Each group keeps the list order, so the final element of a group is the last line of
		// that code in the sorted list.
		Map<String, List<InvoiceArticleLineDto>> linesByCode = articleLines.stream()
			.filter(line -> line != null && line.getCode() != null)
			.collect(Collectors.groupingBy(InvoiceArticleLineDto::getCode));

		for (List<InvoiceArticleLineDto> sameCodeLines : linesByCode.values()) {
			if (sameCodeLines.isEmpty()) {
				continue;
			}

			InvoiceArticleLineDto lastLine = sameCodeLines.get(sameCodeLines.size() - 1);
			// The day count is lowered only when it is positive, so it never goes negative. For
			// example, same-code lines with 30 and 31 days end up with 30 and 30.
			if (lastLine.getCode().matches("AR_BT_[A-Z]+_EA(|_(JOUR|NUIT|HP|HC))") && lastLine.getNbJours() > 0) {
				lastLine.setNbJours(lastLine.getNbJours() - 1);
			}
		}
	}

	/**
	 * For each code matching the pattern that has several lines, this moves the rated items of
	 * every line onto the first line. The other lines stay in the list with empty rated-item
	 * lists. For example, lines holding 2, 1 and 0 items end with 3, 0 and 0.
	 */
	private static void aggregateEaRatedItemsByPostAndMeter(List<InvoiceArticleLineDto> articleLines) {
		if (articleLines == null || articleLines.isEmpty()) {
			return;
		}

		Map<String, List<InvoiceArticleLineDto>> eaLinesByArticle = articleLines.stream()
			.filter(line -> line != null && line.getCode() != null
				&& line.getCode().matches("AR_BT_[A-Z]+_EA(|_(JOUR|NUIT|HP|HC))"))
			.collect(Collectors.groupingBy(
				InvoiceArticleLineDto::getCode,
				LinkedHashMap::new,
				Collectors.toList()
			));

		for (List<InvoiceArticleLineDto> sameArticleLines : eaLinesByArticle.values()) {
			if (sameArticleLines.size() <= 1) {
				continue;
			}

			InvoiceArticleLineDto firstLine = sameArticleLines.get(0);
			// The copy leaves the first line's own list untouched while items are appended.
			List<RatedItemDto> aggregatedRatedItems = new ArrayList<>(
				firstLine.getRatedItems() != null ? firstLine.getRatedItems() : new ArrayList<RatedItemDto>()
			);

			for (int i = 1; i < sameArticleLines.size(); i++) {
				List<RatedItemDto> otherRatedItems = sameArticleLines.get(i).getRatedItems();
				if (otherRatedItems != null) {
					aggregatedRatedItems.addAll(otherRatedItems);
				}
				// Les ratedItems sont repris par la première ligne : on les vide ici
				sameArticleLines.get(i).setRatedItems(new ArrayList<RatedItemDto>());
			}

			// Conserve tous les ratedItems, y compris ceux avec le même numéro de poste et compteur
			firstLine.setRatedItems(aggregatedRatedItems);
		}
	}

	/**
	 * For each pattern code with several lines, this checks the first rated item of the first
	 * line. If any of that item's EDRs is estimated, the item's quantity and its first EDR's
	 * quantity become the sum of the lines' quantities. Lines with quantities 120, 80 and null
	 * give 200. Codes with only one line are left as they are.
	 */
	private static void applyEstimatedEaQuantities(List<InvoiceArticleLineDto> articleLines) {
		if (articleLines == null || articleLines.isEmpty()) {
			return;
		}

		Map<String, List<InvoiceArticleLineDto>> eaLinesByArticle = articleLines.stream()
			.filter(line -> line != null && line.getCode() != null
				&& line.getCode().matches("AR_BT_[A-Z]+_EA(|_(JOUR|NUIT|HP|HC))"))
			.collect(Collectors.groupingBy(
				InvoiceArticleLineDto::getCode,
				LinkedHashMap::new,
				Collectors.toList()
			));

		for (List<InvoiceArticleLineDto> sameArticleLines : eaLinesByArticle.values()) {
			if (sameArticleLines.size() <= 1) {
				continue;
			}

			InvoiceArticleLineDto firstLine = sameArticleLines.get(0);
			List<RatedItemDto> ratedItems = firstLine.getRatedItems();
			if (ratedItems == null || ratedItems.isEmpty()) {
				continue;
			}

			RatedItemDto firstRatedItem = ratedItems.get(0);
			if (!isEstimated(firstRatedItem)) {
				continue;
			}

			// Null lines and null quantities are skipped, so an all-null group sums to zero.
			BigDecimal sumQuantities = sameArticleLines.stream()
				.filter(Objects::nonNull)
				.map(InvoiceArticleLineDto::getQuantity)
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

			firstRatedItem.setQuantity(sumQuantities);

			if (firstRatedItem.getEdrs() != null && !firstRatedItem.getEdrs().isEmpty()
					&& firstRatedItem.getEdrs().get(0) != null) {
				firstRatedItem.getEdrs().get(0).setQuantity(sumQuantities);
			}
		}
	}

	/**
	 * True only when at least one non-null EDR is flagged as estimated.
	 */
	private static boolean isEstimated(RatedItemDto ratedItem) {
		return ratedItem != null
			&& ratedItem.getEdrs() != null
			&& ratedItem.getEdrs().stream().anyMatch(edr -> edr != null && edr.isEstime());
	}

	/**
	 * Merges lines that share both code and unit price into the first such line and removes the
	 * rest. Codes matching the excluded pattern are never merged.
	 */
	private static void aggregateLinesByUnitPrice(List<InvoiceArticleLineDto> articleLines) {
		if (articleLines == null || articleLines.isEmpty()) {
			return;
		}

		Map<String, List<InvoiceArticleLineDto>> linesByCodeAndUnitPrice = articleLines.stream()
			.filter(line -> line != null && line.getCode() != null
				&& !line.getCode().matches("AR_BT_SUBVENTION_(RR|OS)"))
			.collect(Collectors.groupingBy(
				line -> line.getCode() + "|" + normalizeUnitPrice(line.getUnitPrice()),
				LinkedHashMap::new,
				Collectors.toList()
			));

		List<InvoiceArticleLineDto> linesToRemove = new ArrayList<>();
		for (List<InvoiceArticleLineDto> samePriceLines : linesByCodeAndUnitPrice.values()) {
			if (samePriceLines.size() <= 1) {
				continue;
			}

			InvoiceArticleLineDto firstLine = samePriceLines.get(0);
			List<RatedItemDto> mergedRatedItems = new ArrayList<>(
				firstLine.getRatedItems() != null ? firstLine.getRatedItems() : new ArrayList<RatedItemDto>()
			);

			for (int i = 1; i < samePriceLines.size(); i++) {
				InvoiceArticleLineDto otherLine = samePriceLines.get(i);

				// The merged period runs from the earliest start to the latest end. The line then
				// recomputes its durations from these new bounds.
				firstLine.setPeriodStartDate(minDate(firstLine.getPeriodStartDate(), otherLine.getPeriodStartDate()));
				firstLine.setPeriodEndDate(maxDate(firstLine.getPeriodEndDate(), otherLine.getPeriodEndDate()));
				firstLine.updatePeriodDurations();

				// The add helper accepts nulls: a null on one side keeps the other value, and the
				// result is null only when both are null.
				firstLine.setAmountWithoutTax(add(firstLine.getAmountWithoutTax(), otherLine.getAmountWithoutTax()));
				firstLine.setAmountWithTax(add(firstLine.getAmountWithTax(), otherLine.getAmountWithTax()));
				firstLine.setAmountTax(add(firstLine.getAmountTax(), otherLine.getAmountTax()));
				firstLine.setQuantity(add(firstLine.getQuantity(), otherLine.getQuantity()));

				if (otherLine.getRatedItems() != null) {
					mergedRatedItems.addAll(otherLine.getRatedItems());
				}

				linesToRemove.add(otherLine);
			}

			firstLine.setRatedItems(mergedRatedItems);
		}

		if (!linesToRemove.isEmpty()) {
			// The merged lines leave the list; each first line keeps its place.
			articleLines.removeAll(linesToRemove);
		}
	}

	/**
	 * For each line, this gathers the EDRs of all its rated items and groups them by trimmed
	 * parameter6, with null grouped as "". Each group becomes a single EDR: the group's earliest
	 * EDR is reused and rewritten. The results go on the first rated item, and the other rated
	 * items are emptied.
	 */
	private static void aggregateEdrsByRatedItem(List<InvoiceArticleLineDto> articleLines) {
		if (articleLines == null || articleLines.isEmpty()) {
			return;
		}

		for (InvoiceArticleLineDto line : articleLines) {
			List<RatedItemDto> ratedItems = line.getRatedItems();
			if (ratedItems == null || ratedItems.isEmpty()) {
				continue;
			}

			RatedItemDto firstRatedItem = ratedItems.get(0);
			if (firstRatedItem == null) {
				continue;
			}

			List<EDRDto> allEdrs = new ArrayList<>();
			for (RatedItemDto ratedItem : ratedItems) {
				if (ratedItem != null && ratedItem.getEdrs() != null && !ratedItem.getEdrs().isEmpty()) {
					allEdrs.addAll(ratedItem.getEdrs());
				}
			}

			// Null EDRs sort last and are then filtered out, so the meter groups keep date order.
			allEdrs.sort(Comparator.nullsLast(
				Comparator.comparing(EDRDto::getDateParam2, Comparator.nullsLast(Comparator.naturalOrder()))
			));

			if (allEdrs.isEmpty()) {
				continue;
			}

			Map<String, List<EDRDto>> edrsByMeter = allEdrs.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.groupingBy(
					edr -> edr.getParameter6() == null ? "" : edr.getParameter6().trim(),
					LinkedHashMap::new,
					Collectors.toList()
				));

			List<EDRDto> aggregatedEdrs = new ArrayList<>();
			for (List<EDRDto> meterEdrs : edrsByMeter.values()) {
				if (meterEdrs == null || meterEdrs.isEmpty()) {
					continue;
				}

				meterEdrs.sort(Comparator.comparing(EDRDto::getDateParam2, Comparator.nullsLast(Comparator.naturalOrder())));

				// The earliest EDR by dateParam2 is the object that is kept and updated; the other
				// EDRs in the group are not carried over.
				EDRDto aggregated = meterEdrs.get(0);
				String aggregatedParam5 = aggregated.getParameter5();
				String aggregatedParam4 = aggregated.getParameter4();
				Date maxDateParam1 = aggregated.getDateParam1();
				Date minDateParam2 = aggregated.getDateParam2();
				BigDecimal totalQuantity = BigDecimal.ZERO;
				Integer maxParam4All = null;
				Integer minParam5All = null;
				boolean hasRolloverInMeter = false;
				int rolloverBeforeDigits = 0;
				boolean anyEstimeInMeter = false;
				Date estimatedDateParam2 = null;
				EDRDto previousEdr = null;

				for (EDRDto edr : meterEdrs) {
					if (edr == null) {
						continue;
					}

					if (edr.isEstime()) {
						// Si au moins un index est estimé pour ce compteur, la période à retenir
						// est celle de l'index estimé (min(dateParam2) parmi les index estimés).
						anyEstimeInMeter = true;
						estimatedDateParam2 = minDate(estimatedDateParam2, edr.getDateParam2());
					}

					Integer param4 = parseIntegerSafe(edr.getParameter4());
					Integer param5 = parseIntegerSafe(edr.getParameter5());
					// The digit counts detect a rollover: parameter5 having more digits than
					// parameter4. For example, "99850" (5 digits) against "120" (3 digits) counts
					// as a rollover.
					int param4Digits = countDigits(edr.getParameter4());
					int param5Digits = countDigits(edr.getParameter5());

					if (param4 != null) {
						maxParam4All = maxParam4All == null ? param4.intValue() : Math.max(maxParam4All.intValue(), param4.intValue());
					}
					if (param5 != null) {
						minParam5All = minParam5All == null ? param5.intValue() : Math.min(minParam5All.intValue(), param5.intValue());
					}

					if (param5Digits > param4Digits) {
						hasRolloverInMeter = true;
						rolloverBeforeDigits = Math.max(rolloverBeforeDigits, param5Digits);
					}

					// Consecutive EDRs with identical parameter4 and parameter5 text add their
					// quantity only once.
					boolean isDuplicateOfPrevious = (previousEdr != null
							&& Objects.equals(edr.getParameter4(), previousEdr.getParameter4())
							&& Objects.equals(edr.getParameter5(), previousEdr.getParameter5()));

					if (!isDuplicateOfPrevious) {
						// This running sum is used only as a fallback when the final bounds cannot
						// be parsed.
						BigDecimal segmentQuantity = computeMeterQuantityWithRollover(param4, param5, param4Digits, param5Digits);
						if (segmentQuantity != null) {
							totalQuantity = totalQuantity.add(segmentQuantity);
						}
					}

					maxDateParam1 = maxDate(maxDateParam1, edr.getDateParam1());
					minDateParam2 = minDate(minDateParam2, edr.getDateParam2());
					previousEdr = edr;
				}

				// With no rollover, the bounds are the highest parameter4 and the lowest
				// parameter5. For example, EDRs (5=100, 4=150) and (5=150, 4=210) give the bounds
				// 210 and 100, so the quantity is 110.
				if (!hasRolloverInMeter) {
					if (maxParam4All != null) {
						aggregatedParam4 = String.valueOf(maxParam4All);
					}
					if (minParam5All != null) {
						aggregatedParam5 = String.valueOf(minParam5All);
					}
				} else {
					// With a rollover, the lower bound is the lowest parameter5 that has the
					// rollover digit count, and the upper bound is the highest parameter4 with
					// fewer digits. For example, (5=99850, 4=120) and (5=120, 4=300) give the
					// bounds 99850 and 300, so the quantity is 100000-99850+300=450.
					Integer minParam5BeforeRollover = null;
					Integer maxParam4AfterRollover = null;

					for (EDRDto edr : meterEdrs) {
						if (edr == null) {
							continue;
						}
						Integer param4 = parseIntegerSafe(edr.getParameter4());
						Integer param5 = parseIntegerSafe(edr.getParameter5());
						int param4Digits = countDigits(edr.getParameter4());
						int param5Digits = countDigits(edr.getParameter5());

						if (param5 != null && param5Digits == rolloverBeforeDigits) {
							minParam5BeforeRollover = minParam5BeforeRollover == null ? param5.intValue() : Math.min(minParam5BeforeRollover.intValue(), param5.intValue());
						}
						if (param4 != null && param4Digits < rolloverBeforeDigits) {
							maxParam4AfterRollover = maxParam4AfterRollover == null ? param4.intValue() : Math.max(maxParam4AfterRollover.intValue(), param4.intValue());
						}
					}

					if (minParam5BeforeRollover != null) {
						aggregatedParam5 = String.valueOf(minParam5BeforeRollover);
					} else if (minParam5All != null) {
						aggregatedParam5 = String.valueOf(minParam5All);
					}
					if (maxParam4AfterRollover != null) {
						aggregatedParam4 = String.valueOf(maxParam4AfterRollover);
					} else if (maxParam4All != null) {
						aggregatedParam4 = String.valueOf(maxParam4All);
					}
				}

				if (aggregatedParam4 != null) {
					aggregated.setParameter4(aggregatedParam4);
				}
				if (aggregatedParam5 != null) {
					aggregated.setParameter5(aggregatedParam5);
				}
				if (maxDateParam1 != null) {
					aggregated.setDateParam1(maxDateParam1);
				}
				// The aggregate is marked as estimated and dated by the earliest estimated
				// dateParam2, even if earlier EDRs were not estimated.
				if (anyEstimeInMeter && estimatedDateParam2 != null) {
					// Force l'affichage sur la période de l'index estimé.
					aggregated.setEstime(true);
					aggregated.setDateParam2(estimatedDateParam2);
				} else if (minDateParam2 != null) {
					aggregated.setDateParam2(minDateParam2);
				}

				BigDecimal aggregatedQuantityFromBounds = computeMeterQuantityWithRollover(
					parseIntegerSafe(aggregatedParam4),
					parseIntegerSafe(aggregatedParam5),
					countDigits(aggregatedParam4),
					countDigits(aggregatedParam5)
				);
				// The quantity comes from the final bounds when both parse, and otherwise from the
				// segment sum.
				aggregated.setQuantity(aggregatedQuantityFromBounds != null ? aggregatedQuantityFromBounds : totalQuantity);
				aggregatedEdrs.add(aggregated);
			}

			firstRatedItem.setEdrs(aggregatedEdrs);
			BigDecimal aggregatedEdrsQuantity = aggregatedEdrs.stream()
				.filter(Objects::nonNull)
				.map(EDRDto::getQuantity)
				.filter(Objects::nonNull)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
			// The first rated item's quantity becomes the sum of its per-meter aggregates.
			firstRatedItem.setQuantity(aggregatedEdrsQuantity);

			// The other rated items are emptied, so their EDRs are not shown or counted twice.
			for (int i = 1; i < ratedItems.size(); i++) {
				if (ratedItems.get(i) != null) {
					ratedItems.get(i).setEdrs(new ArrayList<>());
				}
			}
		}
	}

	/**
	 * Returns null for text that is null, blank, not an integer or outside the int range.
	 * Surrounding spaces are trimmed, so " 007 " gives 7.
	 */
	private static Integer parseIntegerSafe(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Counts only digit characters, so leading zeros count ("00120" has 5) and signs or spaces do
	 * not.
	 */
	private static int countDigits(String value) {
		if (value == null) {
			return 0;
		}
		String trimmed = value.trim();
		int count = 0;
		for (int i = 0; i < trimmed.length(); i++) {
			if (Character.isDigit(trimmed.charAt(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Without a rollover, the result is the plain difference, computed in long to avoid int
	 * overflow. With one, it is 10^digits(parameter5) - min + max. For example, max 120 and min
	 * 99850 with 3 and 5 digits give 100000-99850+120=270.
	 */
	private static BigDecimal computeMeterQuantityWithRollover(Integer maxIndex, Integer minIndex, int maxParam4Digits, int maxParam5Digits) {
		if (maxIndex == null || minIndex == null) {
			return null;
		}

		boolean hasRollover = maxParam5Digits > maxParam4Digits;
		if (!hasRollover) {
			return BigDecimal.valueOf((long) maxIndex.intValue() - minIndex.intValue());
		}

		// Gestion du rollover: modulo 10^chiffres(parametre5), puis calcul circulaire.
		if (maxParam5Digits <= 0) {
			return BigDecimal.valueOf((long) maxIndex.intValue() - minIndex.intValue());
		}

		BigDecimal modulo = BigDecimal.TEN.pow(maxParam5Digits);
		return modulo.subtract(BigDecimal.valueOf(minIndex.longValue()))
			.add(BigDecimal.valueOf(maxIndex.longValue()));
	}

	/**
	 * Ignores a null side; the result is null only when both dates are null.
	 */
	private static Date minDate(Date left, Date right) {
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		return left.before(right) ? left : right;
	}

	/**
	 * Same null rule as minDate, keeping the later date.
	 */
	private static Date maxDate(Date left, Date right) {
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		return left.after(right) ? left : right;
	}

	private static BigDecimal add(BigDecimal left, BigDecimal right) {
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		return left.add(right);
	}

	private static String normalizeUnitPrice(BigDecimal unitPrice) {
		// stripTrailingZeros alone would turn 100 into 1E+2; toPlainString turns it back into
		// "100", so equal prices give equal text.
		return unitPrice == null ? "" : unitPrice.stripTrailingZeros().toPlainString();
	}

	public String getCode() {
		return code;
	}


	public String getLabel() {
		return label;
	}

	/**
	 * The integer part of the summed line amounts, set by the constructor.
	 */
	public Integer getTotal() {
		return total;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}


	public List<InvoiceArticleLineDto> getLines() {
		return lines;
	}
	
	
	public List<InvoiceArticleLineDto> getLinesDiscounts() {
		return linesDiscounts;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	

	public void setLabel(String label) {
		this.label = label;
	}
	

	/**
	 * Changing the total here does not update the totalGroup already copied onto the lines.
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}


	public void setLines(List<InvoiceArticleLineDto> lines) {
		this.lines = lines;
	}
	

	public void setLinesDiscounts(List<InvoiceArticleLineDto> linesDiscounts) {
		this.linesDiscounts = linesDiscounts;
	}

	
	
}
