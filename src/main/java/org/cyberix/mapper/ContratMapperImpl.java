/*
 * Converts one inbound contract (a ContratDto with user account, subscription, access and customer
 * account parts) into the request DTOs of the billing API: an account hierarchy, a customer
 * account, a subscription with products to instantiate, an access and a termination request. Each
 * public method checks its inputs for null and then fills a new target through private getters.
 * Each getter walks one nested path of the contract and returns null at the first missing link, so
 * an absent part leaves target fields unset instead of throwing. Date strings are parsed with the
 * yyyy-MM-dd pattern. The class keeps no state, so the methods can be called in any order.
 */
package org.cyberix.mapper;

import eec.epi.dto.contrat.ContratDto;
import eec.epi.dto.contrat.SubscriptionDto;
import eec.epi.dto.contrat.UserAccountDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.dto.account.AccessDto;
import org.cyberix.api.dto.account.AddressDto;
import org.cyberix.api.dto.account.CRMAccountHierarchyDto;
import org.cyberix.api.dto.account.ContactInformationDto;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.api.dto.account.NameDto;
import org.cyberix.api.dto.account.RegistrationNumberDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionRequestDto;
import org.cyberix.api.dto.payment.PaymentMethodDto;
import org.cyberix.api.dto.response.TitleDto;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Product;

public class ContratMapperImpl implements ContratMapper {

    /**
     * Builds the user-account level of the CRM hierarchy. Most fields come from
     * contrat.userAccount, but the billing cycle and email template come from
     * contrat.subscription. Registration numbers and legal entity type are delegated to
     * buildRegistrationNumbers and buildLegalEntityType, which receive the whole contract. The
     * account type, parent code, currency and country are fixed literals that ignore the input.
     */
    @Override
    public CRMAccountHierarchyDto toCRMAccountHierarchyDto(ContratDto contrat) {
        if ( contrat == null ) {
            return null;
        }

        CRMAccountHierarchyDto cRMAccountHierarchyDto = new CRMAccountHierarchyDto();

        cRMAccountHierarchyDto.setCode( contratUserAccountCode( contrat ) );
        cRMAccountHierarchyDto.setDescription( contratUserAccountDescription( contrat ) );
        cRMAccountHierarchyDto.setName( contratUserAccountName( contrat ) );
        cRMAccountHierarchyDto.setJobTitle( contratUserAccountJobTitle( contrat ) );
        cRMAccountHierarchyDto.setAddress( contratUserAccountAddress( contrat ) );
        cRMAccountHierarchyDto.setContactInformation( contratUserAccountContactInformation( contrat ) );
        cRMAccountHierarchyDto.setEmail( contratUserAccountContactInformationEmail( contrat ) );
        cRMAccountHierarchyDto.setLanguage( contratUserAccountLanguage( contrat ) );
        cRMAccountHierarchyDto.setCustomerCategory( contratUserAccountCustomerCategory( contrat ) );
        cRMAccountHierarchyDto.setBillingCycle( contratSubscriptionBillingCycle( contrat ) );
        cRMAccountHierarchyDto.setElectronicBilling( contratUserAccountElectronicBilling( contrat ) );
        cRMAccountHierarchyDto.setCompany( contratUserAccountCompany( contrat ) );
        cRMAccountHierarchyDto.setRegistrationNumbers( buildRegistrationNumbers(contrat));
        cRMAccountHierarchyDto.setLegalEntityType( buildLegalEntityType(contrat));
        // The payment list is copied into a new ArrayList, so the DTO gets its own list and later
        // adds or removes on either list do not affect the other. The copy is shallow: both lists
        // hold the same PaymentMethodDto objects. When the source list is null, paymentMethods is
        // simply not set.
        List<PaymentMethodDto> methodOfPayment = contratUserAccountMethodOfPayment( contrat );
        if ( methodOfPayment != null ) {
            cRMAccountHierarchyDto.setPaymentMethods( new ArrayList<PaymentMethodDto>( methodOfPayment ) );
        }
        cRMAccountHierarchyDto.setCustomFields( contratUserAccountCustomFields( contrat ) );
        cRMAccountHierarchyDto.setEmailTemplate( contratSubscriptionEmailTemplate( contrat ) );
        // These four values are constants and are the same for every contract. XPF and NC follow
        // the ISO currency and country code formats.
        cRMAccountHierarchyDto.setCrmAccountType( "C_UA" );
        cRMAccountHierarchyDto.setCrmParentCode( "EEC" );
        cRMAccountHierarchyDto.setCurrency( "XPF" );
        cRMAccountHierarchyDto.setCountry( "NC" );

        return cRMAccountHierarchyDto;
    }

    /**
     * Returns null only when both arguments are null. If just one is given, the DTO still gets
     * built and the other field stays null. For example, ("123", null) gives registrationNo "123"
     * and isoIcdCode null.
     */
    @Override
    public RegistrationNumberDto toRegistrationNumberDto(String companyNumber, String isoIcdCode) {
        if ( companyNumber == null && isoIcdCode == null) {
            return null;
        }

        RegistrationNumberDto registrationNumberDto = new RegistrationNumberDto();

        registrationNumberDto.setRegistrationNo(companyNumber);
        registrationNumberDto.setIsoIcdCode(isoIcdCode);

        return registrationNumberDto;
    }

    /**
     * Wraps a bare code in a TitleDto, or returns null for a null code, so a caller can pass an
     * optional title straight through.
     */
    @Override
    public TitleDto toTitleDto(String code) {
        if ( code == null) {
            return null;
        }

        TitleDto titleDto = new TitleDto();
        titleDto.setCode(code);

        return titleDto;
    }

    /**
     * Either argument may be null, but not both. With contrat null and products present, only the
     * product list is filled and mapProductsToProductToInstantiateDto is called with a null
     * contract. With contrat present, the code, user account, offer template, date, billing cycle,
     * rating group, custom fields and email template come from the contract. The user account
     * comes from userAccount.code, and the other fields come from subscription.
     */
    @Override
    public SubscriptionAndProductsToInstantiateDto toSubscriptionAndProductsToInstantiateDto(ContratDto contrat, List<Product> products) {
        if ( contrat == null && products == null ) {
            return null;
        }

        SubscriptionAndProductsToInstantiateDto subscriptionAndProductsToInstantiateDto = new SubscriptionAndProductsToInstantiateDto();

        if(contrat != null) {
            subscriptionAndProductsToInstantiateDto.setCode( contratSubscriptionCode( contrat ) );
            subscriptionAndProductsToInstantiateDto.setUserAccount( contratUserAccountCode( contrat ) );
            subscriptionAndProductsToInstantiateDto.setOfferTemplate( contratSubscriptionOfferTemplate( contrat ) );

            // A subscription date that does not match yyyy-MM-dd raises ParseException, which is
            // rethrown unchecked, so the whole mapping fails rather than returning a partly filled
            // DTO. A fresh SimpleDateFormat is created for each call, so no formatter instance is
            // shared between threads.
            try {
                String subscriptionDate = contratSubscriptionSubscriptionDate( contrat );
                if ( subscriptionDate != null ) {
                    subscriptionAndProductsToInstantiateDto.setSubscriptionDate( new SimpleDateFormat( "yyyy-MM-dd" ).parse( subscriptionDate ) );
                }
            }
            catch ( ParseException e ) {
                throw new RuntimeException( e );
            }

            subscriptionAndProductsToInstantiateDto.setBillingCycle( contratSubscriptionBillingCycle( contrat ) );
            subscriptionAndProductsToInstantiateDto.setRatingGroup( contratSubscriptionRatingGroup( contrat ) );
            subscriptionAndProductsToInstantiateDto.setCustomFields( contratSubscriptionCustomFields( contrat ) );
            subscriptionAndProductsToInstantiateDto.setEmailTemplate( contratSubscriptionEmailTemplate( contrat ) );
        }

        // This runs whether or not contrat is null. A null products list is passed on unchanged to
        // the helper.
        subscriptionAndProductsToInstantiateDto.setProductToInstantiateDto(
                mapProductsToProductToInstantiateDto(contrat, products)
        );

        return subscriptionAndProductsToInstantiateDto;
    }

    /**
     * Identifies the subscription by its code and sets an optional termination date. The reason is
     * always the literal TERM_REASON_1, whatever the contract says.
     */
    @Override
    public TerminateSubscriptionRequestDto toTerminateSubscriptionRequestDto(ContratDto contrat) {
        if ( contrat == null ) {
            return null;
        }

        TerminateSubscriptionRequestDto terminateSubscriptionRequestDto = new TerminateSubscriptionRequestDto();

        terminateSubscriptionRequestDto.setSubscriptionCode( contratSubscriptionCode( contrat ) );
        // Same date rule as the subscription date: a null date leaves the field unset, and a
        // malformed one throws a RuntimeException that wraps the ParseException.
        try {
            String terminationDate = contratSubscriptionTerminationDate( contrat );
            if ( terminationDate != null ) {
                terminateSubscriptionRequestDto.setTerminationDate( new SimpleDateFormat( "yyyy-MM-dd" ).parse( terminationDate ) );
            }
        }
        catch ( ParseException e ) {
            throw new RuntimeException( e );
        }
        terminateSubscriptionRequestDto.setTerminationReason( "TERM_REASON_1" );

        return terminateSubscriptionRequestDto;
    }

    /**
     * Combines two sources. The access code (from access.idPds) and the start date come from the
     * contract, and the subscription link is the code of the already loaded Subscription entity.
     * If only subscription is given, the DTO carries just that code. If only contrat is given, the
     * subscription field stays null.
     */
    @Override
    public AccessDto toAccessDto(ContratDto contrat, Subscription subscription) {
        if ( contrat == null && subscription == null ) {
            return null;
        }

        AccessDto accessDto = new AccessDto();

        if(contrat != null) {
            accessDto.setCode( contratAccessIdPds( contrat ) );
            try {
                String startDate = contratAccessStartDate( contrat );
                if ( startDate != null ) {
                    accessDto.setStartDate( new SimpleDateFormat( "yyyy-MM-dd" ).parse( startDate ) );
                }
            }
            catch ( ParseException e ) {
                throw new RuntimeException( e );
            }
        }

        if(subscription != null) {
            accessDto.setSubscription(subscription.getCode());
        }

        return accessDto;
    }

    /**
     * Maps contrat.customerAccount into the billing customer account. Its customer field reuses
     * the user account code, which links it to the hierarchy built by toCRMAccountHierarchyDto.
     * Currency and language are fixed literals, so any language on the input is not used here.
     */
    @Override
    public CustomerAccountDto toCustomerAccountDto(ContratDto contrat) {
        if ( contrat == null ) {
            return null;
        }

        CustomerAccountDto customerAccountDto = new CustomerAccountDto();

        customerAccountDto.setCode( contratCustomerAccountCode( contrat ) );
        customerAccountDto.setDescription( contratCustomerAccountDescription( contrat ) );
        customerAccountDto.setCustomer( contratUserAccountCode( contrat ) );
        customerAccountDto.setName( contratCustomerAccountName( contrat ) );
        customerAccountDto.setAddress( contratCustomerAccountAddress( contrat ) );
        customerAccountDto.setCustomFields( contratCustomerAccountCustomFields( contrat ) );
        customerAccountDto.setCurrency( "XPF" );
        customerAccountDto.setLanguage("FRA");
        return customerAccountDto;
    }

    /**
     * Used by three public mappers: as the CRM code, as the subscription's user account and as the
     * customer account's customer. A missing user account therefore blanks all three links
     * together.
     */
    private String contratUserAccountCode(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        String code = userAccount.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    private String contratUserAccountDescription(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        String description = userAccount.getDescription();
        if ( description == null ) {
            return null;
        }
        return description;
    }

    private NameDto contratUserAccountName(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        NameDto name = userAccount.getName();
        if ( name == null ) {
            return null;
        }
        return name;
    }

    private String contratUserAccountJobTitle(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        String jobTitle = userAccount.getJobTitle();
        if ( jobTitle == null ) {
            return null;
        }
        return jobTitle;
    }

    private AddressDto contratUserAccountAddress(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        AddressDto address = userAccount.getAddress();
        if ( address == null ) {
            return null;
        }
        return address;
    }

    private ContactInformationDto contratUserAccountContactInformation(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        ContactInformationDto contactInformation = userAccount.getContactInformation();
        if ( contactInformation == null ) {
            return null;
        }
        return contactInformation;
    }

    /**
     * Reads the same contactInformation object that contratUserAccountContactInformation returns
     * and pulls the email out of it, so the CRM DTO carries the email both inside the contact
     * block and as its own field.
     */
    private String contratUserAccountContactInformationEmail(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        ContactInformationDto contactInformation = userAccount.getContactInformation();
        if ( contactInformation == null ) {
            return null;
        }
        String email = contactInformation.getEmail();
        if ( email == null ) {
            return null;
        }
        return email;
    }

    private String contratUserAccountLanguage(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        String language = userAccount.getLanguage();
        if ( language == null ) {
            return null;
        }
        return language;
    }

    private String contratUserAccountCustomerCategory(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        String customerCategory = userAccount.getCustomerCategory();
        if ( customerCategory == null ) {
            return null;
        }
        return customerCategory;
    }

    /**
     * Shared by the CRM and subscription mappers, so both get the billing cycle from
     * contrat.subscription and never from the user account.
     */
    private String contratSubscriptionBillingCycle(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String billingCycle = subscription.getBillingCycle();
        if ( billingCycle == null ) {
            return null;
        }
        return billingCycle;
    }

    /**
     * The getter returns a primitive boolean, so once a user account exists the result is TRUE or
     * FALSE and never null. Null comes back only when the contract or user account is missing.
     */
    private Boolean contratUserAccountElectronicBilling(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        boolean electronicBilling = userAccount.isElectronicBilling();
        return electronicBilling;
    }

    /**
     * Same boxing rule as electronic billing: null only when the contract or user account is
     * absent, otherwise the primitive value boxed.
     */
    private Boolean contratUserAccountCompany(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        boolean company = userAccount.isCompany();
        return company;
    }

    private List<PaymentMethodDto> contratUserAccountMethodOfPayment(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        List<PaymentMethodDto> methodOfPayment = userAccount.getMethodOfPayment();
        if ( methodOfPayment == null ) {
            return null;
        }
        return methodOfPayment;
    }

    private CustomFieldsDto contratUserAccountCustomFields(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        UserAccountDto userAccount = contratDto.getUserAccount();
        if ( userAccount == null ) {
            return null;
        }
        CustomFieldsDto customFields = userAccount.getCustomFields();
        if ( customFields == null ) {
            return null;
        }
        return customFields;
    }

    /**
     * Feeds both the CRM hierarchy and the subscription DTO, so both carry the template from
     * contrat.subscription.
     */
    private String contratSubscriptionEmailTemplate(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String emailTemplate = subscription.getEmailTemplate();
        if ( emailTemplate == null ) {
            return null;
        }
        return emailTemplate;
    }

    /**
     * Supplies the subscription code for both creation and termination, so both requests refer to
     * the same subscription when given the same contract.
     */
    private String contratSubscriptionCode(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String code = subscription.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    private String contratSubscriptionOfferTemplate(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String offerTemplate = subscription.getOfferTemplate();
        if ( offerTemplate == null ) {
            return null;
        }
        return offerTemplate;
    }

    private String contratSubscriptionSubscriptionDate(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String subscriptionDate = subscription.getSubscriptionDate();
        if ( subscriptionDate == null ) {
            return null;
        }
        return subscriptionDate;
    }

    private String contratSubscriptionRatingGroup(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String ratingGroup = subscription.getRatingGroup();
        if ( ratingGroup == null ) {
            return null;
        }
        return ratingGroup;
    }

    private CustomFieldsDto contratSubscriptionCustomFields(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        CustomFieldsDto customFields = subscription.getCustomFields();
        if ( customFields == null ) {
            return null;
        }
        return customFields;
    }

    private String contratSubscriptionTerminationDate(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if ( subscription == null ) {
            return null;
        }
        String terminationDate = subscription.getTerminationDate();
        if ( terminationDate == null ) {
            return null;
        }
        return terminationDate;
    }

    /**
     * The inbound access type is written with its full package name because the simple name
     * AccessDto is already taken by the imported billing DTO that this class produces.
     */
    private String contratAccessIdPds(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.AccessDto access = contratDto.getAccess();
        if ( access == null ) {
            return null;
        }
        String idPds = access.getIdPds();
        if ( idPds == null ) {
            return null;
        }
        return idPds;
    }

    /**
     * Returns the raw string. Parsing and the yyyy-MM-dd rule happen in toAccessDto.
     */
    private String contratAccessStartDate(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.AccessDto access = contratDto.getAccess();
        if ( access == null ) {
            return null;
        }
        String startDate = access.getStartDate();
        if ( startDate == null ) {
            return null;
        }
        return startDate;
    }

    /**
     * Uses the fully qualified inbound CustomerAccountDto for the same name-clash reason as the
     * access type. The returned code becomes the customer account's own code, which is separate
     * from the user account code placed in its customer field.
     */
    private String contratCustomerAccountCode(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.CustomerAccountDto customerAccount = contratDto.getCustomerAccount();
        if ( customerAccount == null ) {
            return null;
        }
        String code = customerAccount.getCode();
        if ( code == null ) {
            return null;
        }
        return code;
    }

    private String contratCustomerAccountDescription(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.CustomerAccountDto customerAccount = contratDto.getCustomerAccount();
        if ( customerAccount == null ) {
            return null;
        }
        String description = customerAccount.getDescription();
        if ( description == null ) {
            return null;
        }
        return description;
    }

    private NameDto contratCustomerAccountName(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.CustomerAccountDto customerAccount = contratDto.getCustomerAccount();
        if ( customerAccount == null ) {
            return null;
        }
        NameDto name = customerAccount.getName();
        if ( name == null ) {
            return null;
        }
        return name;
    }

    private AddressDto contratCustomerAccountAddress(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.CustomerAccountDto customerAccount = contratDto.getCustomerAccount();
        if ( customerAccount == null ) {
            return null;
        }
        AddressDto address = customerAccount.getAddress();
        if ( address == null ) {
            return null;
        }
        return address;
    }

    /**
     * The last link in the customer account chain. Its result is passed to the output DTO as is,
     * without copying.
     */
    private CustomFieldsDto contratCustomerAccountCustomFields(ContratDto contratDto) {
        if ( contratDto == null ) {
            return null;
        }
        eec.epi.dto.contrat.CustomerAccountDto customerAccount = contratDto.getCustomerAccount();
        if ( customerAccount == null ) {
            return null;
        }
        CustomFieldsDto customFields = customerAccount.getCustomFields();
        if ( customFields == null ) {
            return null;
        }
        return customFields;
    }
}
