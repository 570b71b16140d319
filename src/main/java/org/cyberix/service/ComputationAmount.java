/*
 * Pairs a text label with getters that read either the with-tax or the without-tax amount, from an
 * invoice or from an invoice line. Callers choose a mode by label and then read amounts through
 * it.
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.function.Function;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;

public enum ComputationAmount {
        WITHOUT_TAX("without tax", Invoice::getAmountWithoutTax, InvoiceLine::getAmountWithoutTax),
        WITH_TAX("with tax", Invoice::getAmountWithTax, InvoiceLine::getAmountWithTax);


        private final String label;
        private final Function<Invoice, BigDecimal> operation;
        private final Function<InvoiceLine, BigDecimal> invoiceLineOperation;

        ComputationAmount(String label, Function<Invoice, BigDecimal> operation, Function<InvoiceLine, BigDecimal> invoiceLineOperation) {
            this.label = label;
            this.operation = operation;
            this.invoiceLineOperation = invoiceLineOperation;
        }

        /**
         * Matches the label exactly, "without tax" or "with tax". Any other value, including null,
         * throws the missing-parameter error.
         */
        public static ComputationAmount fromValue(String value) {
            return Arrays.stream(ComputationAmount.values())
                    .filter(amount -> amount.getLabel().equals(value))
                    .findFirst()
                    .orElseThrow(() -> new BusinessException("Le paramètre 'withOrWithoutTax' est obligatoire"));
        }

        /**
         * Runs the stored getter. The result is the invoice's own field, and nothing is recomputed
         * from its lines.
         */
        public BigDecimal getAmountValue(Invoice invoice) {
            return operation.apply(invoice);
        }
        public BigDecimal getInvoiceLineAmountValue(InvoiceLine invoiceLine) {
            return invoiceLineOperation.apply(invoiceLine);
        }

        public String getLabel() {
            return label;
        }

        public Function<Invoice, BigDecimal> getOperation() {
            return operation;
        }

        public Function<InvoiceLine, BigDecimal> getInvoiceLineOperation() {
            return invoiceLineOperation;
        }
    }
