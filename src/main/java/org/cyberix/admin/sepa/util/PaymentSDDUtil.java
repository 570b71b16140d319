package org.cyberix.admin.sepa.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.StringUtils;

/**
 * Reads the SDD job parameters for the amount limit and the out-of-EU IBAN prefixes, and builds
 * the key parts used to group operations into lots.
 */
@Stateless
public class PaymentSDDUtil {

    private static final String AMOUNT_LIMIT_SDD_JOB_PARAM = "montant_limite";

    private static final String OUT_OF_UE_IBAN_PREFIX_LIST_JOB_PARAM = "IBAN_hors_ue";

    public static final int DEFAULT_AMOUNT_LIMIT = 10000;

    /**
     * Extracts and validates the list of out-of-EU IBAN country codes from a job execution context.
     *
     * @param context The map containing the job parameters
     * @return List of out-of-EU country codes (e.g., ["CU", "US"])
     * @throws BusinessException if any code is invalid (not 1, 2 or 3 alphabetic characters)
     */
    public List<String> getOutOfUEIBANPrefixList(Map<String, Object> context) {
        // A missing or blank parameter gives an empty list, so every IBAN is then classed as EEA.
        // A non-String value makes the cast fail.
        return getCountryCodes((String) context.get(OUT_OF_UE_IBAN_PREFIX_LIST_JOB_PARAM));
    }

    /**
     * Extracts and validates the amount limit from a job execution context.
     * If no amount is provided, the default limit is returned.
     *
     * <p>Example:
     * <pre>{@code
     * Map<String, Object> context = new HashMap<>();
     * context.put("montant_limite", "1233.99");
     * BigDecimal amount = getAmountLimit(context);
     * // amount = 1233.99
     * }</pre>
     *
     * @param context The map containing the job parameters
     * @return The amount limit as a BigDecimal
     * @throws BusinessException if the amount is invalid
     */
    public BigDecimal getAmountLimit(Map<String, Object> context) {
        return getAmountLimit((String) context.get(AMOUNT_LIMIT_SDD_JOB_PARAM));
    }

    /**
     * Determines the limit prefix based on the amount and limit amount.
     *
     * @param amount the amount to compare
     * @param limitAmount the amount limit threshold
     * @return "BELOW-LIMIT" if amount is less than limit, "ABOVE-LIMIT" otherwise (also when amount is null)
     */
    public String getLimitPrefix(BigDecimal amount, BigDecimal limitAmount) {
        // A null amount is grouped with the above-limit operations instead of raising an error.
        // limitAmount must not be null.
        if (amount == null) {
            return "ABOVE-LIMIT";
        }
        // An equal amount counts as above the limit. With a limit of 10000, 9999.99 gives
        // BELOW-LIMIT and 10000.00 gives ABOVE-LIMIT. compareTo ignores scale, so 10000 and
        // 10000.00 compare equal.
        return amount.compareTo(limitAmount) < 0 ? "BELOW-LIMIT" : "ABOVE-LIMIT";
    }

    /**
     * Determines the IBAN type prefix based on whether the IBAN is out-of-EU or not.
     *
     * @param iban the IBAN string to check
     * @param outOfEUCountryCodes list of out-of-EU country codes
     * @return "non-EEA" if IBAN starts with any out-of-EU code, "EEA" otherwise
     */
    public String getIbanTypePrefix(String iban, List<String> outOfEUCountryCodes) {
        // Only the codes are trimmed and upper-cased, and the IBAN is compared as given, so its
        // country letters must already be upper case. A null IBAN or an empty code list gives EEA.
        boolean isOutOfEU = outOfEUCountryCodes.stream()
                .map(String::trim)
                .map(String::toUpperCase)
                .anyMatch(s -> iban != null && iban.startsWith(s));
        return isOutOfEU ? "non-EEA" : "EEA";
    }

    /**
     * This method cleans up the input by removing spaces and validates
     * that each country code consists of 1 to 3 alphabetic characters.
     * Invalid input throws a BusinessException.
     *
     * @param input Comma-separated string of country codes (e.g., "FR, DE, CU,  US ")
     * @return Cleaned and validated list of country codes (e.g., ["FR", "DE", "CU", "US"])
     * @throws BusinessException if any code is invalid (not 1,2 or 3 alphabetic characters)
     */
    private List<String> getCountryCodes(String input) {
        if (StringUtils.isBlank(input)) {
            return new ArrayList<>();
        }
        // The -1 limit keeps trailing empty entries. So "FR,DE," yields an empty code that the
        // check below rejects instead of dropping it silently.
        List<String> countryCodes = Arrays.stream(input.split(",", -1))
                .map(String::trim)
                .collect(Collectors.toList());

        // Case is kept here; getIbanTypePrefix upper-cases the codes when comparing.
        if (countryCodes.stream().anyMatch(code -> !code.matches("[A-Za-z]{1,3}"))) {
            throw new BusinessException("La liste des codes pays est invalide : " + input);
        }
        return countryCodes;
    }

    /**
     * This method returns the amount limit or the default amount limit if no amount is provided.
     * Checks that the amount is a valid number with max 2 decimal places.
     *
     * @param input Amount as a string
     * @return Amount limit as a BigDecimal
     * @throws BusinessException if the amount is invalid
     */
    private BigDecimal getAmountLimit(String input) {
        if (StringUtils.isBlank(input)) {
            return BigDecimal.valueOf(DEFAULT_AMOUNT_LIMIT);
        } else {
            // Accepts only non-negative plain decimals. "1233.99" and "500" pass; "-5", "1,5",
            // "1.234" and " 100" fail.
            if (!input.matches("\\d+(\\.\\d{1,2})?")) {
                throw new BusinessException("Le montant limite est invalide. Il doit \u00eatre un nombre avec au maximum 2 d\u00e9cimales : " + input);
            }

            // The scale follows the input, so "100.5" keeps scale 1. Limit comparisons use
            // compareTo, so the scale does not change the result.
            return new BigDecimal(input);
        }
    }
}
