/*
 * Maps the body of an e-reporting file. First comes the reported period, with its dates as text.
 * Then comes a repeated Transactions element, each with a day, a currency, an optional tax due
 * date type, a category code, two totals, a count and a repeated TaxSubtotal. The two list getters
 * create their lists on first use and return the field itself, so callers add items through
 * getTransactions().add(...) and getTaxSubtotal().add(...). No setter replaces these lists.
 * Element order follows propOrder, not the order of the setter calls.
 */
package org.cyberix.model.jaxb.ereporting;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/** The reported period and its transactions, one element per day and category (type TransactionsReportType of ereporting.xsd). */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransactionsReportType", propOrder = { "reportPeriod", "transactions" })
public class TransactionsReportType {

    @XmlElement(name = "ReportPeriod", required = true)
    protected ReportPeriod reportPeriod;

    // No required flag, and a list: one Transactions element is written for each entry, and none
    // at all when the list is null or empty.
    @XmlElement(name = "Transactions")
    protected List<Transactions> transactions;

    public void setReportPeriod(ReportPeriod value) {
        this.reportPeriod = value;
    }

    /** @return the live list of the transactions */
    public List<Transactions> getTransactions() {
        // The field is null until first asked for. Creating it here lets callers always add to the
        // returned list, and since that list is the field itself, the additions reach the
        // marshalled output.
        if (transactions == null) {
            transactions = new ArrayList<>();
        }
        return transactions;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "startDate", "endDate" })
    public static class ReportPeriod {

        // Both dates are strings, so their format is whatever the caller supplies.
        @XmlElement(name = "StartDate", required = true)
        protected String startDate;

        @XmlElement(name = "EndDate", required = true)
        protected String endDate;

        public void setStartDate(String value) {
            this.startDate = value;
        }

        public void setEndDate(String value) {
            this.endDate = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "date", "transactionsCurrency", "taxDueDateTypeCode", "categoryCode", "taxExclusiveAmount", "taxTotal",
            "transactionsCount", "taxSubtotal" })
    public static class Transactions {

        @XmlElement(name = "Date", required = true)
        protected String date;

        @XmlElement(name = "TransactionsCurrency", required = true)
        protected String transactionsCurrency;

        // The only scalar of Transactions without required; when it is null, the
        // TaxDueDateTypeCode element is omitted.
        @XmlElement(name = "TaxDueDateTypeCode")
        protected String taxDueDateTypeCode;

        // A String rather than EreportingCategoryCodeEnum, so any code can be written; the enum's
        // names are meant to go here unchanged.
        @XmlElement(name = "CategoryCode", required = true)
        protected String categoryCode;

        @XmlElement(name = "TaxExclusiveAmount", required = true)
        protected BigDecimal taxExclusiveAmount;

        @XmlElement(name = "TaxTotal", required = true)
        protected BigDecimal taxTotal;

        // BigInteger matches an unbounded XML integer; an int count is turned into one with
        // BigInteger.valueOf.
        @XmlElement(name = "TransactionsCount", required = true)
        protected BigInteger transactionsCount;

        // Repeats once per entry in the list, like Transactions, and is absent when the list is
        // null or empty.
        @XmlElement(name = "TaxSubtotal")
        protected List<TaxSubtotal> taxSubtotal;

        public void setDate(String value) {
            this.date = value;
        }

        public void setTransactionsCurrency(String value) {
            this.transactionsCurrency = value;
        }

        public void setTaxDueDateTypeCode(String value) {
            this.taxDueDateTypeCode = value;
        }

        public void setCategoryCode(String value) {
            this.categoryCode = value;
        }

        public void setTaxExclusiveAmount(BigDecimal value) {
            this.taxExclusiveAmount = value;
        }

        public void setTaxTotal(BigDecimal value) {
            this.taxTotal = value;
        }

        public void setTransactionsCount(BigInteger value) {
            this.transactionsCount = value;
        }

        /** @return the live list of the subtotals per VAT rate */
        public List<TaxSubtotal> getTaxSubtotal() {
            // Same lazy creation as getTransactions: the returned list is the field, so additions
            // are marshalled.
            if (taxSubtotal == null) {
                taxSubtotal = new ArrayList<>();
            }
            return taxSubtotal;
        }

        // One VAT rate within a Transactions element: its percent, taxable base and tax. The
        // caller sets all three, and nothing here computes them or checks them against one
        // another.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "taxPercent", "taxableAmount", "taxTotal" })
        public static class TaxSubtotal {

            @XmlElement(name = "TaxPercent", required = true)
            protected BigDecimal taxPercent;

            @XmlElement(name = "TaxableAmount", required = true)
            protected BigDecimal taxableAmount;

            @XmlElement(name = "TaxTotal", required = true)
            protected BigDecimal taxTotal;

            public void setTaxPercent(BigDecimal value) {
                this.taxPercent = value;
            }

            public void setTaxableAmount(BigDecimal value) {
                this.taxableAmount = value;
            }

            public void setTaxTotal(BigDecimal value) {
                this.taxTotal = value;
            }
        }
    }
}
