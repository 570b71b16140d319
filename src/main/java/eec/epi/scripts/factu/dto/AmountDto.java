/*
 * Holds the invoice totals written out as the XStream element "Amount". The invoice constructor
 * copies currency data and amounts from the invoice, then builds a tax list sorted by tax code
 * with one entry per distinct tax. setTotalFrais and the three-argument setPaymentMethod derive
 * further values from the stored amounts afterwards. Order matters: setTotalFrais lowers
 * amountWithTax, and setPaymentMethod picks its text from the sign of that field, so the text
 * depends on whether fees were removed first.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceAgregate;
import org.cyberix.model.billing.TaxInvoiceAgregate;

/**
 * Each field is written as a child element under its own name, except dueBalance, which carries
 * its own alias.
 */
@XStreamAlias("Amount")
public class AmountDto {
    protected String currency;
    protected String currencySymbol;
    protected BigDecimal currencyRate;
    protected BigDecimal amountTax;
    protected BigDecimal amountWithTax;
    protected BigDecimal amountWithoutTax;
    protected BigDecimal amountWithoutTaxBeforeDiscount;
    /**
     * Stays null until setTotalFrais runs, as does amountWithTaxAndFrais.
     */
    protected BigDecimal totalFrais;
    protected BigDecimal amountWithTaxAndFrais;
    @XStreamAlias("balance")
    protected BigDecimal dueBalance;
    protected BigDecimal netToPay;
    /**
     * Stays null until one of the two setPaymentMethod overloads runs.
     */
    protected String paymentMethod;

    protected List<TaxDto> taxes;
    /**
     * Only filled through setAdvances or the all-args constructor; the invoice constructor leaves
     * it null.
     */
    protected List<Object[]> advances;

    /**
     * Every value comes from the invoice and its trading currency, so an invoice without a trading
     * currency throws a NullPointerException here.
     */
    public AmountDto(Invoice invoice) {
        currency = invoice.getTradingCurrency().getCurrency().getCurrencyCode();
        currencySymbol = invoice.getTradingCurrency().getCurrency().getSymbol();
        currencyRate = invoice.getTradingCurrency().getCurrentRate();
        amountTax = invoice.getAmountTax();
        amountWithTax = invoice.getAmountWithTax();
        amountWithoutTax = invoice.getAmountWithoutTax();
        amountWithoutTaxBeforeDiscount = invoice.getAmountWithoutTaxBeforeDiscount();
        netToPay = invoice.getNetToPay();
        dueBalance = invoice.getDueBalance();
        setAmountTaxes(invoice);
    }

    /**
     * Keeps only the tax aggregates among all invoice aggregates and turns them into TaxDto
     * entries.
     */
    private void setAmountTaxes(Invoice invoice){
        List<TaxInvoiceAgregate> taxInvoiceAgregates = new ArrayList<>();
        for(InvoiceAgregate invoiceAgregate:invoice.getInvoiceAgregates()){
            if(invoiceAgregate instanceof TaxInvoiceAgregate){
                taxInvoiceAgregates.add((TaxInvoiceAgregate)invoiceAgregate);
            }
        }
        // An aggregate with no tax sorts under the empty string, ahead of every real code. Codes
        // compare as strings, so "TVA20", "TVA5" and a missing tax end up as "", "TVA20", "TVA5".
        taxInvoiceAgregates.sort(Comparator.comparing(ta -> (ta!=null && ta.getTax()!=null)? ta.getTax().getCode() : ""));
        taxes = new ArrayList<>();
        // keep only one entry per distinct tax
        for (TaxInvoiceAgregate tax : taxInvoiceAgregates) {
            TaxDto taxDto = new TaxDto(tax);
            // Equality is judged by TaxDto.equals, so that method decides what counts as the same
            // tax. The first entry in code order wins, and a fresh TaxDto is added rather than the
            // one used for the check.
            if(!taxes.contains(taxDto)) {taxes.add(new TaxDto(tax));}
        }
    }

    /**
     * Takes the fees out of both amounts and keeps the with-tax total including fees. For example,
     * with-tax 120 and fees 20 give amountWithTax 100 and amountWithTaxAndFrais 120. Each call
     * subtracts again, and a null argument or null amount throws.
     */
    public void setTotalFrais(BigDecimal totalFrais) {
        this.totalFrais = totalFrais;
        this.amountWithoutTax = amountWithoutTax.subtract(totalFrais);
        this.amountWithTax = amountWithTax.subtract(totalFrais);
        // Adds the fees back to the already reduced amountWithTax, so the result equals the
        // with-tax amount before this call.
        this.amountWithTaxAndFrais = amountWithTax.add(totalFrais);
    }

    /**
     * The dates are shown in French as day, full month name and year, and are converted through
     * the JVM's default time zone. A non-blank jourPrelevement other than "0" selects the
     * direct-debit text; otherwise the due-date text is used.
     */
    public void setPaymentMethod( String jourPrelevement,  Date dueDate,  Date invoiceDateEnd) {
        DateTimeFormatter displayFormatter = DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.FRENCH);

        // Only a total of exactly zero gets an empty text. The sign of the total decides the
        // texts below.
        if(amountWithTax.signum() == 0){
            this.paymentMethod = "";
        } else if(jourPrelevement !=null && !jourPrelevement.equals("0")) {
            // plusMonths clamps to the last valid day, so a period ending on the 31st lands on the
            // last day of the next month when that month is shorter.
            LocalDate nextMonth = invoiceDateEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusMonths(1);
            // Moves forward only when the chosen day lies later in the month: end day 10 and "15"
            // give the 15th, while "5" keeps the 10th. A value past the month's length spills into
            // the following month. A non-numeric value throws NumberFormatException.
            int day = Integer.parseInt(jourPrelevement) - nextMonth.getDayOfMonth();
            if(day > 0) { nextMonth = nextMonth.plusDays(day);}
            // A negative total reads as a transfer to the customer ("viré"), a positive one as a
            // debit ("prélevé").
            this.paymentMethod = "Montant " + (amountWithTax.signum() < 0? "viré" : "prélevé") + " à partir du " + nextMonth.format(displayFormatter);
        } else {
            // dueDate is read only in this branch, and invoiceDateEnd only in the branch above.
            String formattedDueDate = dueDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(displayFormatter);
            // A negative total gets the refund text, which carries no date.
            this.paymentMethod = amountWithTax.signum() < 0? "Montant à vous rembourser" : "Montant à régler avant le " + formattedDueDate;
        }
    }

    public String getCurrency() {return currency;}

    public String getCurrencySymbol() {return currencySymbol;}

    public BigDecimal getCurrencyRate() {return currencyRate;}

    public BigDecimal getAmountTax() {return amountTax;}

    public BigDecimal getAmountWithTax() {return amountWithTax;}

    public BigDecimal getAmountWithoutTax() {return amountWithoutTax;}

    public BigDecimal getAmountWithoutTaxBeforeDiscount() {return amountWithoutTaxBeforeDiscount;}

    public BigDecimal getTotalFrais() {return totalFrais;}

    public BigDecimal getAmountWithTaxAndFrais() {return amountWithTaxAndFrais;}

    public BigDecimal getDueBalance() {return dueBalance;}

    public BigDecimal getNetToPay() {return netToPay;}

    public String getPaymentMethod() {return paymentMethod;}

    public List<TaxDto> getTaxes() {return taxes;}

    public List<Object[]> getAdvances() {return advances;}

    public void setCurrency(String currency) {this.currency = currency;}

    public void setCurrencySymbol(String currencySymbol) {this.currencySymbol = currencySymbol;}

    public void setCurrencyRate(BigDecimal currencyRate) {this.currencyRate = currencyRate;}

    public void setAmountTax(BigDecimal amountTax) {this.amountTax = amountTax;}

    public void setAmountWithTax(BigDecimal amountWithTax) {this.amountWithTax = amountWithTax;}

    public void setAmountWithoutTax(BigDecimal amountWithoutTax) {this.amountWithoutTax = amountWithoutTax;}

    public void setAmountWithoutTaxBeforeDiscount(BigDecimal amountWithoutTaxBeforeDiscount) {this.amountWithoutTaxBeforeDiscount = amountWithoutTaxBeforeDiscount;}

    public void setAmountWithTaxAndFrais(BigDecimal amountWithTaxAndFrais) {this.amountWithTaxAndFrais = amountWithTaxAndFrais;}

    public void setDueBalance(BigDecimal dueBalance) {this.dueBalance = dueBalance;}

    public void setNetToPay(BigDecimal netToPay) {this.netToPay = netToPay;}

    /**
     * Stores the text as given, bypassing the derivation in the three-argument overload.
     */
    public void setPaymentMethod(String paymentMethod) {this.paymentMethod = paymentMethod;}

    public void setTaxes(List<TaxDto> taxes) {this.taxes = taxes;}

    public void setAdvances(List<Object[]> advances) {this.advances = advances;}

    /**
     * Copies every value as given and builds no taxes. setTotalFrais then needs non-null amounts
     * here, because it subtracts from them.
     */
    public AmountDto(String currency, String currencySymbol, BigDecimal currencyRate, BigDecimal amountTax, BigDecimal amountWithTax, BigDecimal amountWithoutTax, BigDecimal amountWithoutTaxBeforeDiscount, BigDecimal totalFrais, BigDecimal amountWithTaxAndFrais, BigDecimal dueBalance, BigDecimal netToPay, String paymentMethod, List<TaxDto> taxes, List<Object[]> advances) {
        this.currency = currency;
        this.currencySymbol = currencySymbol;
        this.currencyRate = currencyRate;
        this.amountTax = amountTax;
        this.amountWithTax = amountWithTax;
        this.amountWithoutTax = amountWithoutTax;
        this.amountWithoutTaxBeforeDiscount = amountWithoutTaxBeforeDiscount;
        this.totalFrais = totalFrais;
        this.amountWithTaxAndFrais = amountWithTaxAndFrais;
        this.dueBalance = dueBalance;
        this.netToPay = netToPay;
        this.paymentMethod = paymentMethod;
        this.taxes = taxes;
        this.advances = advances;
    }
}
