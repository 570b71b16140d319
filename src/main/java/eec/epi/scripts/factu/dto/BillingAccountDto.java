/*
 * Builds the billing-account part of the invoice XML. create lets ModelMapper copy the matching
 * properties from the entity, then overwrites the name, currency and customer-account custom
 * fields, which need explicit conversion. The customer account DTO must already exist after
 * mapping, because its custom fields are set on it directly. code and description are written as
 * attributes and the rest as elements.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.XmlFacturationService;
import org.modelmapper.ModelMapper;

public class BillingAccountDto {
    @XStreamAsAttribute
    protected String code;
    @XStreamAsAttribute
    protected String description;
    protected String uuid;
    protected String name;
    protected AdresseDto address;
    /**
     * Written under the element name "contact".
     */
    @XStreamAlias("contact")
    protected ContactDto ContactInformation;
    protected String jobTitle;
    protected String isCompany;
    protected String legalEntityTypeCode;
    protected String status;
    protected String statusDate;
    protected String nextInvoiceDate;
    protected String subscriptionDate;

    protected CustomerAccountDto customerAccount;
    protected TradingCurrencyDto currency;

    /**
     * The mapping call must come first: the later steps write into the object it creates. Passing
     * a null entity or mapper fails before any DTO is returned.
     */
    public static BillingAccountDto create(BillingAccount ba, ModelMapper modelMapper, XmlFacturationService xmlFactServ){
        BillingAccountDto billingAccountDto = modelMapper.map(ba, BillingAccountDto.class);
        // Reduces the structured name to its full-name string, which ModelMapper cannot derive by
        // property matching.
        billingAccountDto.setName(ba.getName().getFullName());
        // Replaces whatever ModelMapper put into currency with a DTO built straight from the
        // entity's trading currency.
        billingAccountDto.setCurrency(new TradingCurrencyDto(ba.getTradingCurrency()));
        // The custom fields are read from the entity's customer account through the service's
        // custom-field template service, not from the mapped DTO. A null customerAccount after
        // mapping throws a NullPointerException here.
        billingAccountDto.customerAccount.setCustomFields(CustomFieldDto.getCustomFieldsDtoList(ba.getCustomerAccount(), xmlFactServ.getCfTemplateService()));
        return billingAccountDto;
    }


    public String getCode() { return code; }
    public String getDescription() { return description; }
    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public AdresseDto getAddress() { return address; }
    public ContactDto getContactInformation() { return ContactInformation; }
    public String getJobTitle() { return jobTitle; }
    public String getIsCompany() { return isCompany; }
    public String getLegalEntityTypeCode() { return legalEntityTypeCode; }
    public String getStatus() { return status; }
    public String getStatusDate() { return statusDate; }
    public String getNextInvoiceDate() { return nextInvoiceDate; }
    public String getSubscriptionDate() { return subscriptionDate; }
    public CustomerAccountDto getCustomerAccount() { return customerAccount; }
    public TradingCurrencyDto getCurrency() { return currency; }
    public void setCode(String code) { this.code = code; }
    public void setDescription(String description) { this.description = description; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setName(String name) { this.name = name; }
    public void setAddress(AdresseDto address) { this.address = address; }
    public void setContactInformation(ContactDto ContactInformation) { this.ContactInformation = ContactInformation; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public void setIsCompany(String isCompany) { this.isCompany = isCompany; }
    public void setLegalEntityTypeCode(String legalEntityTypeCode) { this.legalEntityTypeCode = legalEntityTypeCode; }
    public void setStatus(String status) { this.status = status; }
    public void setStatusDate(String statusDate) { this.statusDate = statusDate; }
    public void setNextInvoiceDate(String nextInvoiceDate) { this.nextInvoiceDate = nextInvoiceDate; }
    public void setSubscriptionDate(String subscriptionDate) { this.subscriptionDate = subscriptionDate; }
    public void setCustomerAccount(CustomerAccountDto customerAccount) { this.customerAccount = customerAccount; }
    public void setCurrency(TradingCurrencyDto currency) { this.currency = currency; }


}
