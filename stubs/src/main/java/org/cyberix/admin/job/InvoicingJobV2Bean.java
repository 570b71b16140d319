/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.math.BigDecimal;

/** The invoicing job's totals of the invoices created by the current run. */
public class InvoicingJobV2Bean {

    private static BigDecimal amountTax = BigDecimal.ZERO;
    private static BigDecimal amountWithoutTax = BigDecimal.ZERO;
    private static BigDecimal amountWithTax = BigDecimal.ZERO;

    public static synchronized void addNewAmounts(BigDecimal tax, BigDecimal withoutTax, BigDecimal withTax) {
        amountTax = amountTax.add(tax);
        amountWithoutTax = amountWithoutTax.add(withoutTax);
        amountWithTax = amountWithTax.add(withTax);
    }
}
