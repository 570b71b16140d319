/*
 * Turns a billing Invoice into the invoice element written by XStream. The constructor copies the
 * header values and works out the billed period from the validity of the invoice lines. It then
 * builds the nested seller, billing account, payment method and amount views and finishes by
 * calling setInvoiceData. setInvoiceData adds offers and the consumption detail only when the
 * InvoiceConfiguration enables them, and shortens the period by one day when the solar offer is
 * present. The payment terms text is filled separately through setPaymentTerms.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.OCUtils;
import eec.epi.Utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceConfiguration;
import org.cyberix.model.billing.InvoicePaymentStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.payments.PaymentMethodEnum;
import org.cyberix.model.payments.PaymentTerm;
import org.cyberix.service.XmlFacturationService;
import org.modelmapper.ModelMapper;
import org.modelmapper.config.Configuration;
import org.modelmapper.convention.MatchingStrategies;

/**
 * Fields marked as attributes become attributes of the invoice element, and invoiceNumber appears
 * under the attribute name number; the nested DTOs and lists are written as child elements.
 */
@XStreamAlias("invoice")
public class InvoiceDto {
    @XStreamAsAttribute
    @XStreamAlias("number")
    private String invoiceNumber;

    @XStreamAsAttribute
    private Date invoiceDateBegin;

    @XStreamAsAttribute
    private Date invoiceDateEnd;

    @XStreamAsAttribute
    private Date invoiceDate;

    @XStreamAsAttribute
    private String invoicePeriod;

    @XStreamAsAttribute
    private Date dueDate;

    @XStreamAsAttribute
    private InvoiceStatusEnum status;

    @XStreamAsAttribute
    private Date statusDate;

    @XStreamAsAttribute
    private PaymentMethodEnum paymentMethodType;

    @XStreamAsAttribute
    private InvoicePaymentStatusEnum paymentStatus;

    @XStreamAsAttribute
    private Date paymentStatusDate;

    @XStreamAsAttribute
    private Date nextReleveDate;

    // objets
    private PaymentMethodDto paymentMethod;

    private String comment;
    private String paymentTerms; // Conditions de reglem

    private SellerDto seller;

    private BillingAccountDto billingAccount;

    private List<OfferDto> offers;

    private AmountDto amount;

    private List<UserAccountDto> userAccounts;

    private List<PricePlanMatrix> pricePlans;

    public InvoiceDto(Invoice invoice, InvoiceConfiguration invoiceConfiguration, XmlFacturationService xmlFactServ) {

        // Falls back to the temporary number when no final number is set, then strips leading
        // zeros. The lookahead keeps the last character when the string is all zeros, so 000123
        // becomes 123 and 000 stays 0.
        invoiceNumber = (invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber() : invoice.getTemporaryInvoiceNumber()).replaceFirst("^0+(?!$)", ""); //remove 0 at start
        invoiceDate = invoice.getInvoiceDate();
        // EA
        invoice.getInvoiceLines().stream()
                .filter(il -> (il.getAccountingArticle().getCode().endsWith("_EA") ||
                        il.getAccountingArticle().getCode().contains("_EA_")) &&
                        !il.getAccountingArticle().getCode().endsWith("UT_EA")
                )
                .forEach(invoiceLine -> {
                    // Only lines whose accounting article code ends with _EA or contains _EA_, but
                    // does not end with UT_EA, reach here: CONSO_EA and X_EA_HP count, ABO_UT_EA
                    // does not. The first such line seeds both dates, then the begin keeps the
                    // earliest validity start and the end the latest validity end.
                    if (invoiceDateBegin == null) {
                        invoiceDateBegin = invoiceLine.getValidity().getFrom();
                    } else if (invoiceDateBegin.after(invoiceLine.getValidity().getFrom())) {
                        invoiceDateBegin = invoiceLine.getValidity().getFrom();
                    }
                    if (invoiceDateEnd == null) {
                        invoiceDateEnd = invoiceLine.getValidity().getTo();
                    } else if (invoiceDateEnd.before(invoiceLine.getValidity().getTo())) {
                        invoiceDateEnd = invoiceLine.getValidity().getTo();
                    }
                });

        // Runs only if the first pass left no end, for example when no line matched the filter,
        // and applies the same earliest-start, latest-end rule to every line. A begin set by the
        // first pass is kept and can only move earlier. A line that throws, such as one without a
        // validity, is skipped.
        if(invoiceDateEnd == null ) {
            invoice.getInvoiceLines().forEach(invoiceLine -> {
                try {
                    if (invoiceDateBegin == null) {
                        invoiceDateBegin = invoiceLine.getValidity().getFrom();
                    } else if (invoiceDateBegin.after(invoiceLine.getValidity().getFrom())) {
                        invoiceDateBegin = invoiceLine.getValidity().getFrom();
                    }
                    if (invoiceDateEnd == null) {
                        invoiceDateEnd = invoiceLine.getValidity().getTo();
                    } else if (invoiceDateEnd.before(invoiceLine.getValidity().getTo())) {
                        invoiceDateEnd = invoiceLine.getValidity().getTo();
                    }
                }catch (Exception e){
                }
            });
        }

        //Si offre HTA, on recule d'un jour invoiceDateBegin
        Subscription subscription = OCUtils.getSubscription(invoice);
        // Any offer code containing _HTA_ moves the begin back one day; the end is left as it is.
        if (subscription != null && subscription.getOffer().getCode().contains("_HTA_")){
            invoiceDateBegin = Utils.addDayToDate(invoiceDateBegin, -1);
        }

        // The end is pushed to end of day before the next reading date and the period label are
        // derived from it. The next reading date is not recomputed when setInvoiceData later moves
        // the end back a day. Without any line period, the invoice date stands for the end.
        invoiceDateEnd = Utils.toEndOfDay(invoiceDateEnd != null ? invoiceDateEnd : invoice.getInvoiceDate());

        nextReleveDate = Utils.addMonthToDate(invoiceDateEnd, 1);
        // Gives the full month name and four-digit year of the end date, in the JVM default
        // locale, because SimpleDateFormat receives no Locale.
        invoicePeriod = new SimpleDateFormat("MMMM yyyy").format(invoiceDateEnd);

        status = invoice.getStatus();
        statusDate = invoice.getStatusDate();
        dueDate = invoice.getDueDate();
        paymentMethodType = invoice.getPaymentMethodType();
        paymentStatus = invoice.getPaymentStatus();

        paymentStatusDate = invoice.getPaymentStatusDate();
        comment = invoice.getComment();

        // May be null, because create returns null whenever the payment method or its payment
        // means cannot be read.
        paymentMethod = PaymentMethodDto.create(invoice.getPaymentMethod());

        // mapper
        ModelMapper modelMapper = new ModelMapper();
        // STRICT matching with private field access copies private fields only when source and
        // destination names match exactly, and a destination field with no exact match stays
        // unset. One mapper is built per invoice and shared by the seller and billing account
        // conversions.
        modelMapper.getConfiguration()
                    .setMatchingStrategy(MatchingStrategies.STRICT)
                    .setFieldMatchingEnabled(true)
                .setFieldAccessLevel(Configuration.AccessLevel.PRIVATE);

        seller = SellerDto.create(modelMapper, invoice.getSeller(), xmlFactServ.getCfTemplateService());

        billingAccount = BillingAccountDto.create(invoice.getBillingAccount(), modelMapper, xmlFactServ);
        // isCompany is compared with the text true, so null or any other value keeps the mapped
        // name. For a company, the account description replaces the name.
        if("true".equals(billingAccount.isCompany)){
            billingAccount.setName(billingAccount.getDescription());
        }

        amount = new AmountDto(invoice);
        // The cf_jour_prelevement custom field is used only when it holds a Long, which is
        // narrowed to int and turned into text, so a stored 5 gives 5. A missing value or any
        // other type gives 0.
        Object jourPrelevementCf = invoice.getBillingAccount().getCustomerAccount().getCfValue("cf_jour_prelevement");
        String jourPrelevement = jourPrelevementCf instanceof Long ? String.valueOf(((Long) jourPrelevementCf).intValue()) : "0";
        amount.setPaymentMethod(jourPrelevement, dueDate, invoiceDateEnd);

        // Must come last: it writes the fees total into amount and may move invoiceDateEnd and
        // invoicePeriod after the earlier steps have used them.
        setInvoiceData(invoice,invoiceConfiguration,xmlFactServ);
    }

    /**
     * Offers are loaded before the solar check because that check reads them. The detail is built
     * after the check, so user accounts receive the adjusted end. Each call subtracts the solar
     * day again from the current invoiceDateEnd.
     */
    public void setInvoiceData(Invoice invoice, InvoiceConfiguration invoiceConfiguration,XmlFacturationService xmlFactServ) {
        if(invoiceConfiguration.isDisplayOffers()) {
            offers = OfferDto.getOffers(invoice);
        }

        //Si Offre solaire : invoiceDateEnd = invoiceDateEnd - 1jour (et invoicePeriod)
        if(offers!=null && !offers.isEmpty()) {
            Optional<OfferDto> offre = offers.stream()
                    .filter(offerDto -> offerDto.code.equals("OFFRE_BT_SOLAIRE"))
                    .findAny();
            if(offre.isPresent()) {
                invoiceDateEnd = Utils.addDayToDate(invoiceDateEnd, -1);
                invoicePeriod = new SimpleDateFormat("MMMM yyyy").format(invoiceDateEnd);
            }
        }

        // Affichage Detail Conso
        if(invoiceConfiguration.isDisplayDetail()) {
            // The list must not be empty, because only the first user account is checked for the
            // ISCAT_FRAIS sub-category. Without that sub-category, the fees total keeps the value
            // AmountDto gave it.
            userAccounts = UserAccountDto.getUserAccounts(invoice,invoiceConfiguration,xmlFactServ,invoiceDateEnd);
            if(userAccounts.get(0).getSubCategorie("ISCAT_FRAIS") != null){
                // The sub-category total is already a whole number.
                amount.setTotalFrais(BigDecimal.valueOf(userAccounts.get(0).getSubCategorie("ISCAT_FRAIS").getTotal().intValue()));
            }
        }
    }

    /**
     * Keeps the description stored under the FRA key of the first term only. A null or empty list
     * leaves the current value, and a first term with no FRA entry sets null.
     */
    public void setPaymentTerms(List<PaymentTerm> paymentTerm) {
        if(paymentTerm != null && !paymentTerm.isEmpty()) {
            this.paymentTerms = paymentTerm.get(0).getDescriptionI18n().get("FRA");
        }
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public Date getInvoiceDateBegin() {
        return invoiceDateBegin;
    }

    public Date getInvoiceDateEnd() {
        return invoiceDateEnd;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public String getInvoicePeriod() {
        return invoicePeriod;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public InvoiceStatusEnum getStatus() {
        return status;
    }

    public Date getStatusDate() {
        return statusDate;
    }

    public PaymentMethodEnum getPaymentMethodType() {
        return paymentMethodType;
    }

    public InvoicePaymentStatusEnum getPaymentStatus() {
        return paymentStatus;
    }

    public Date getPaymentStatusDate() {
        return paymentStatusDate;
    }

    public Date getNextReleveDate() {
        return nextReleveDate;
    }

    public PaymentMethodDto getPaymentMethod() {
        return paymentMethod;
    }

    public String getComment() {
        return comment;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public SellerDto getSeller() {
        return seller;
    }

    public BillingAccountDto getBillingAccount() {
        return billingAccount;
    }

    public List<OfferDto> getOffers() {
        return offers;
    }

    public AmountDto getAmount() {
        return amount;
    }

    public List<UserAccountDto> getUserAccounts() {
        return userAccounts;
    }

    public List<PricePlanMatrix> getPricePlans() {
        return pricePlans;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceDateBegin(Date invoiceDateBegin) {
        this.invoiceDateBegin = invoiceDateBegin;
    }

    public void setInvoiceDateEnd(Date invoiceDateEnd) {
        this.invoiceDateEnd = invoiceDateEnd;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setInvoicePeriod(String invoicePeriod) {
        this.invoicePeriod = invoicePeriod;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setStatus(InvoiceStatusEnum status) {
        this.status = status;
    }

    public void setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
    }

    public void setPaymentMethodType(PaymentMethodEnum paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public void setPaymentStatus(InvoicePaymentStatusEnum paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setPaymentStatusDate(Date paymentStatusDate) {
        this.paymentStatusDate = paymentStatusDate;
    }

    public void setNextReleveDate(Date nextReleveDate) {
        this.nextReleveDate = nextReleveDate;
    }

    public void setPaymentMethod(PaymentMethodDto paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSeller(SellerDto seller) {
        this.seller = seller;
    }

    public void setBillingAccount(BillingAccountDto billingAccount) {
        this.billingAccount = billingAccount;
    }

    public void setOffers(List<OfferDto> offers) {
        this.offers = offers;
    }

    public void setAmount(AmountDto amount) {
        this.amount = amount;
    }

    public void setUserAccounts(List<UserAccountDto> userAccounts) {
        this.userAccounts = userAccounts;
    }

    public void setPricePlans(List<PricePlanMatrix> pricePlans) {
        this.pricePlans = pricePlans;
    }
}
