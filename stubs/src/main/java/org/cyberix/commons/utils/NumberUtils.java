/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amount arithmetic. */
public final class NumberUtils {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private NumberUtils() {
    }

    /**
     * From the amount without tax (business prices, isEnterprise) or with tax, and the tax percent:
     * [amount without tax, amount with tax, tax amount], each rounded. Null when the amount is null.
     */
    public static BigDecimal[] computeDerivedAmounts(BigDecimal amountWithoutTax, BigDecimal amountWithTax, BigDecimal taxPercent, boolean isEnterprise,
            int rounding, RoundingMode roundingMode) {
        BigDecimal percent = taxPercent == null ? BigDecimal.ZERO : taxPercent;
        if (isEnterprise) {
            if (amountWithoutTax == null) {
                return new BigDecimal[] { null, null, null };
            }
            BigDecimal withoutTax = amountWithoutTax.setScale(rounding, roundingMode);
            BigDecimal tax = amountWithoutTax.multiply(percent).divide(HUNDRED, rounding, roundingMode);
            return new BigDecimal[] { withoutTax, withoutTax.add(tax), tax };
        }
        if (amountWithTax == null) {
            return new BigDecimal[] { null, null, null };
        }
        BigDecimal withTax = amountWithTax.setScale(rounding, roundingMode);
        BigDecimal withoutTax = amountWithTax.multiply(HUNDRED).divide(HUNDRED.add(percent), rounding, roundingMode);
        return new BigDecimal[] { withoutTax, withTax, withTax.subtract(withoutTax) };
    }
}
