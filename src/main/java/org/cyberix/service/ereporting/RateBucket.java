package org.cyberix.service.ereporting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.Set;

/**
 * Amounts of one VAT rate and debit option within a transactions bucket. Each invoice counts as one
 * transaction, however many of its lines fall in the bucket.
 */
public class RateBucket {

    private final BigDecimal vatRate;
    private final boolean debitOption;
    private BigDecimal amountHT = BigDecimal.ZERO;
    private BigDecimal amountVAT = BigDecimal.ZERO;
    private final Set<Long> invoiceIds = new HashSet<>();

    public RateBucket(BigDecimal vatRate, boolean debitOption) {
        this.vatRate = vatRate;
        this.debitOption = debitOption;
    }

    void add(Long invoiceId, BigDecimal ht, BigDecimal vat) {
        amountHT = amountHT.add(ht);
        amountVAT = amountVAT.add(vat);
        invoiceIds.add(invoiceId);
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }

    /** @return the amount without tax, rounded to the cent */
    public BigDecimal getAmountHT() {
        return amountHT.setScale(2, RoundingMode.HALF_UP);
    }

    /** @return the VAT amount, rounded to the cent */
    public BigDecimal getAmountVAT() {
        return amountVAT.setScale(2, RoundingMode.HALF_UP);
    }

    public boolean isDebitOption() {
        return debitOption;
    }

    public int getTransactionCount() {
        return invoiceIds.size();
    }
}
