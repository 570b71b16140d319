/*
 * Converts a ContratDto contract into the request objects for the account hierarchy, customer
 * account, subscription with its products, access and subscription termination. MapStruct
 * generates the implementation of each abstract method at build time from its @Mapping list. Most
 * target fields are either ignored or copied from the nested userAccount, subscription,
 * customerAccount or access paths, and several are fixed constants. The named default methods
 * build the registration-number set and the legal-entity title from the user account.
 * mapProductsToProductToInstantiateDto merges the product subscriptions with catalogue products,
 * passing each item to ProductMapper.INSTANCE; the interface itself keeps no state.
 */
package org.cyberix.mapper;

import eec.epi.dto.contrat.ContratDto;
import eec.epi.dto.contrat.ProductSubscriptionDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;
import org.cyberix.api.dto.account.AccessDto;
import org.cyberix.api.dto.account.CRMAccountHierarchyDto;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.api.dto.account.RegistrationNumberDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionRequestDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.dto.response.TitleDto;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Product;

/**
 * The generated code may call methods of the mappers listed in uses when a nested source and
 * target type pair matches one of their signatures, such as product or offer fields.
 */
@Mapper(uses = { ProductMapper.class, ContratMapper.class })
public interface ContratMapper {
    // Mappers.getMapper loads the generated implementation by MapStruct's naming convention, so
    // callers and the default methods share this instance instead of having it injected.
    ContratMapper INSTANCE = Mappers.getMapper(ContratMapper.class);

    // Each ignore entry stops MapStruct from reporting an unmapped target and leaves that field at
    // its default. Most values come from userAccount, while billingCycle and emailTemplate come
    // from subscription. crmAccountType, crmParentCode, currency and country are fixed constants
    // whatever the input holds. email is filled from contactInformation.email even though
    // contactInformation is also copied whole. registrationNumbers and legalEntityType pass the
    // whole contrat to the named methods below, which handle a missing userAccount themselves.
    @Mappings({
            //CRM Hierarchy
            @Mapping(target = "vatNo", ignore = true),
            @Mapping(target = "uaStatus", ignore = true),
            @Mapping(target = "thresholdPerEntity", ignore = true),
            @Mapping(target = "terminationReason", ignore = true),
            @Mapping(target = "terminationDate", ignore = true),
            @Mapping(target = "taxCategoryCode", ignore = true),
            @Mapping(target = "subscriptionDate", ignore = true),
            @Mapping(target = "seller", ignore = true),
            @Mapping(target = "registrationNo", ignore = true),
            @Mapping(target = "paymentTerms", ignore = true),
            @Mapping(target = "parentCustomerCode", ignore = true),
            @Mapping(target = "nextInvoiceDate", ignore = true),
            @Mapping(target = "minimumAmountEl", ignore = true),
            @Mapping(target = "mandateIdentification", ignore = true),
            @Mapping(target = "mandateDate", ignore = true),
            @Mapping(target = "mailingType", ignore = true),
            @Mapping(target = "invoicingThreshold", ignore = true),
            @Mapping(target = "externalRef2", ignore = true),
            @Mapping(target = "externalRef1", ignore = true),
            @Mapping(target = "dunningLevel", ignore = true),
            @Mapping(target = "discountPlansForTermination", ignore = true),
            @Mapping(target = "discountPlansForInstantiation", ignore = true),
            @Mapping(target = "dateStatus", ignore = true),
            @Mapping(target = "dateDunningLevel", ignore = true),
            @Mapping(target = "customerThresholdPerEntity", ignore = true),
            @Mapping(target = "customerInvoicingThreshold", ignore = true),
            @Mapping(target = "customerCheckThreshold", ignore = true),
            @Mapping(target = "customerBrand", ignore = true),
            @Mapping(target = "customerAccountThresholdPerEntity", ignore = true),
            @Mapping(target = "customerAccountInvoicingThreshold", ignore = true),
            @Mapping(target = "customerAccountCheckThreshold", ignore = true),
            @Mapping(target = "creditCategory", ignore = true),
            @Mapping(target = "checkThreshold", ignore = true),
            @Mapping(target = "cfToAdd", ignore = true),
            @Mapping(target = "cfMapToAdd", ignore = true),
            @Mapping(target = "ccedEmails", ignore = true),
            @Mapping(target = "caStatus", ignore = true),
            @Mapping(target = "bankCoordinates", ignore = true),
            @Mapping(target = "baStatus", ignore = true),

            //Mapped fields
            @Mapping(target = "crmAccountType", constant = "C_UA"),
            @Mapping(target = "crmParentCode", constant = "EEC"),
            @Mapping(target = "code", source = "userAccount.code"),
            @Mapping(target = "description", source = "userAccount.description"),
            @Mapping(target = "name", source = "userAccount.name"),
            @Mapping(target = "jobTitle", source = "userAccount.jobTitle"),
            @Mapping(target = "address", source = "userAccount.address"),
            @Mapping(target = "contactInformation", source = "userAccount.contactInformation"),
            @Mapping(target = "email", source = "userAccount.contactInformation.email"),
            @Mapping(target = "language", source = "userAccount.language"),
            @Mapping(target = "customerCategory", source = "userAccount.customerCategory"),
            @Mapping(target = "currency", constant = "XPF"),
            @Mapping(target = "billingCycle", source = "subscription.billingCycle"),
            @Mapping(target = "country", constant = "NC"),
            @Mapping(target = "electronicBilling", source = "userAccount.electronicBilling"),
            @Mapping(target = "company", source = "userAccount.company"),
            @Mapping(target = "registrationNumbers", source = "contrat", qualifiedByName = "buildRegistrationNumbers"),
            @Mapping(target = "legalEntityType", source = "contrat", qualifiedByName = "buildLegalEntityType"),
            @Mapping(target = "paymentMethods", source = "userAccount.methodOfPayment"),
            @Mapping(target = "customFields", source = "userAccount.customFields"),
            @Mapping(target = "emailTemplate", source = "subscription.emailTemplate")

    })
    CRMAccountHierarchyDto toCRMAccountHierarchyDto(ContratDto contrat);

    // The two String parameters map by name: companyNumber becomes registrationNo and isoIcdCode
    // is copied unchanged. buildRegistrationNumbers calls this only when at least one of the two
    // is non-null.
    @Mappings({
            @Mapping(target = "registrationNo", source = "companyNumber"),
            @Mapping(target = "isoIcdCode", source = "isoIcdCode")
    })
    RegistrationNumberDto toRegistrationNumberDto(String companyNumber, String isoIcdCode);

    // @Named makes this method reachable only through qualifiedByName, so MapStruct will not apply
    // it automatically to other ContratDto conversions. It returns an empty set when contrat or
    // its userAccount is null, or when both values are null. Otherwise it returns a one-element
    // set; for example, companyNumber "123" with a null isoIcdCode gives one entry with
    // registrationNo "123" and isoIcdCode null.
    @Named("buildRegistrationNumbers")
    default Set<RegistrationNumberDto> buildRegistrationNumbers(ContratDto contrat) {
        if (contrat != null && contrat.getUserAccount() != null) {
            String companyNumber = contrat.getUserAccount().getCompanyNumber();
            String isoIcdCode = contrat.getUserAccount().getIsoIcdCode();
            // Only the case where both values are null is skipped, so a single present value still
            // produces an entry whose other field is null.
            if (companyNumber == null && isoIcdCode == null) {
                return Collections.emptySet(); // Return empty set if both values are null
            }
            RegistrationNumberDto registrationNumberDto = toRegistrationNumberDto(companyNumber, isoIcdCode);
            // The HashSet copy makes this result mutable, unlike the Collections.emptySet()
            // results, which throw UnsupportedOperationException if a caller tries to add to them.
            return new HashSet<>(Collections.singleton(registrationNumberDto));
        }
        return Collections.emptySet(); // Return empty set if source is null
    }

    // Builds a TitleDto carrying only the given code; buildLegalEntityType calls it only with a
    // non-empty code.
    @Mapping(target = "code", source = "code")
    TitleDto toTitleDto(String code);

    // Returns null when contrat, its userAccount or the legalEntityType is null, and also when the
    // code is null or empty. A code of "SA" yields a TitleDto with code "SA". A code of only
    // spaces is not empty, so it is still passed on.
    @Named("buildLegalEntityType")
    default TitleDto buildLegalEntityType(ContratDto contrat) {
        if (contrat != null && contrat.getUserAccount() != null && contrat.getUserAccount().getLegalEntityType() != null) {
            String code = contrat.getUserAccount().getLegalEntityType().getCode();
            if (code != null && !code.isEmpty()) {
                return toTitleDto(code);
            }
            return null; // Return null if code is null or empty
        }
        return null; // Return null if source is null
    }

    // Because there are two parameters, every source path names the parameter explicitly. The
    // userAccount target receives only the user account's code string. The dateFormat pattern
    // governs the conversion between the string and date forms of subscriptionDate.
    // terminationDate is ignored here and is mapped only in toTerminateSubscriptionRequestDto.
    // productToInstantiateDto is not a property copy: the expression hands both parameters to
    // mapProductsToProductToInstantiateDto.
    @Mappings({
            //Subscription
            @Mapping(target = "versionNumber", ignore = true),
            @Mapping(target = "validityDate", ignore = true),
            @Mapping(target = "updatedCode", ignore = true),
            @Mapping(target = "terminationReason", ignore = true),
            @Mapping(target = "subscribedTillDate", ignore = true),
            @Mapping(target = "statusDate", ignore = true),
            @Mapping(target = "status", ignore = true),
            @Mapping(target = "services", ignore = true),
            @Mapping(target = "seller", ignore = true),
            @Mapping(target = "salesPersonName", ignore = true),
            @Mapping(target = "renewed", ignore = true),
            @Mapping(target = "renewalRule", ignore = true),
            @Mapping(target = "renewalNotifiedDate", ignore = true),
            @Mapping(target = "productsToInstantiate", ignore = true),
            @Mapping(target = "products", ignore = true),
            @Mapping(target = "productInstances", ignore = true),
            @Mapping(target = "priceListCode", ignore = true),
            @Mapping(target = "previousVersion", ignore = true),
            @Mapping(target = "paymentMethod", ignore = true),
            @Mapping(target = "orderNumber", ignore = true),
            @Mapping(target = "nextVersion", ignore = true),
            @Mapping(target = "minimumLabelEl", ignore = true),
            @Mapping(target = "minimumInvoiceSubCategory", ignore = true),
            @Mapping(target = "minimumChargeTemplate", ignore = true),
            @Mapping(target = "minimumAmountEl", ignore = true),
            @Mapping(target = "mailingType", ignore = true),
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "endAgreementDate", ignore = true),
            @Mapping(target = "email", ignore = true),
            @Mapping(target = "electronicBilling", ignore = true),
            @Mapping(target = "discountPlansForTermination", ignore = true),
            @Mapping(target = "discountPlansForInstantiation", ignore = true),
            @Mapping(target = "discountPlanInstancesToRemove", ignore = true),
            @Mapping(target = "discountPlanInstances", ignore = true),
            @Mapping(target = "description", ignore = true),
            @Mapping(target = "customerService", ignore = true),
            @Mapping(target = "contractCode", ignore = true),
            @Mapping(target = "ccedEmails", ignore = true),
            @Mapping(target = "autoEndOfEngagement", ignore = true),
            @Mapping(target = "auditableFields", ignore = true),
            @Mapping(target = "auditableEntity", ignore = true),
            @Mapping(target = "auditable", ignore = true),
            @Mapping(target = "accesses", ignore = true),

            //Mapping fields
            @Mapping(target = "code", source = "contrat.subscription.code"),
            @Mapping(target = "userAccount", source = "contrat.userAccount.code"),
            @Mapping(target = "offerTemplate", source = "contrat.subscription.offerTemplate"),
            @Mapping(target = "subscriptionDate", source = "contrat.subscription.subscriptionDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "terminationDate", ignore = true),
            @Mapping(target = "billingCycle", source = "contrat.subscription.billingCycle"),
            @Mapping(target = "ratingGroup", source = "contrat.subscription.ratingGroup"),
            @Mapping(target = "productToInstantiateDto", expression = "java(mapProductsToProductToInstantiateDto(contrat, products))"),
            @Mapping(target = "customFields", source = "contrat.subscription.customFields"),
            @Mapping(target = "emailTemplate", source = "contrat.subscription.emailTemplate")


    })
    SubscriptionAndProductsToInstantiateDto toSubscriptionAndProductsToInstantiateDto(ContratDto contrat, List<Product> products);


    // subscriptionCode and terminationDate are read from contrat.subscription, with the date
    // converted using the yyyy-MM-dd pattern. terminationReason is always the same constant and is
    // never taken from the contract.
    @Mappings({
            @Mapping(target = "subscriptionValidityDate", ignore = true),
            @Mapping(target = "orderItemId", ignore = true),
            @Mapping(target = "orderItemAction", ignore = true),
            @Mapping(target = "subscriptionCode", source = "contrat.subscription.code"),
            @Mapping(target = "terminationDate", source = "contrat.subscription.terminationDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "terminationReason", constant  = "TERM_REASON_1")
    })
    TerminateSubscriptionRequestDto toTerminateSubscriptionRequestDto(ContratDto contrat);

    // The access code comes from contrat.access.idPds and startDate is converted with the
    // yyyy-MM-dd pattern. The subscription field takes its code from the separate Subscription
    // argument rather than from contrat.subscription, so callers must supply that entity.
    @Mappings({
            //Access
            @Mapping(target = "subscriptionValidityDate", ignore = true),
            @Mapping(target = "subscriptionValidity", ignore = true),
            @Mapping(target = "endDate", ignore = true),
            @Mapping(target = "disabled", ignore = true),
            @Mapping(target = "customFields", ignore = true),

            //Mapping Fields

            @Mapping(target = "code", source = "contrat.access.idPds"),
            @Mapping(target = "startDate", source = "contrat.access.startDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "subscription", source = "subscription.code")

    })
    AccessDto toAccessDto(ContratDto contrat, Subscription subscription);


    // The customer field is set to the user account's code, which links this customer account to
    // the account built by toCRMAccountHierarchyDto. currency and language are fixed constants.
    // Apart from code, description, name, address and customFields, every other listed field is
    // left unset.
    @Mappings({

            //Mapping Fields
            @Mapping(target = "code", source = "contrat.customerAccount.code"),
            @Mapping(target = "description", source = "contrat.customerAccount.description"),
            @Mapping(target = "customer", source = "contrat.userAccount.code"),
            @Mapping(target = "currency", constant = "XPF"),
            @Mapping(target = "language", constant = "FRA"),
            @Mapping(target = "name", source = "contrat.customerAccount.name"),
            @Mapping(target = "address", source = "contrat.customerAccount.address"),
            @Mapping(target = "contactInformation", ignore = true),
            @Mapping(target = "creditCategory", ignore = true),
            @Mapping(target = "paymentMethods", ignore = true),
            @Mapping(target = "externalRef1", ignore = true),
            @Mapping(target = "externalRef2", ignore = true),
            @Mapping(target = "status", ignore = true),
            @Mapping(target = "dateStatus", ignore = true),
            @Mapping(target = "terminationDate", ignore = true),
            @Mapping(target = "invoicingThreshold", ignore = true),
            @Mapping(target = "excludedFromPayment", ignore = true),
            @Mapping(target = "dueDateDelayEL", ignore = true),
            @Mapping(target = "generalClientAccountCode", ignore = true),
            @Mapping(target = "balance", ignore = true),
            @Mapping(target = "totalBalance", ignore = true),
            @Mapping(target = "accountBalance", ignore = true),
            @Mapping(target = "customFields", source = "contrat.customerAccount.customFields")


    })
    CustomerAccountDto toCustomerAccountDto(ContratDto contrat);


    // Builds the list in two passes. The first pass adds one entry for each product subscription,
    // in list order. The second pass adds each catalogue product whose code equals no
    // subscription's type. For example, subscriptions of types A and B with products coded B and C
    // give three entries: A and B from the subscriptions, then C from the products. Duplicates
    // within either list are all kept. contrat must not be null, because its list is read
    // unconditionally.
    default List<ProductToInstantiateDto> mapProductsToProductToInstantiateDto(ContratDto contrat, List<Product> products) {
        List<ProductToInstantiateDto> productToInstantiateDtoList = new ArrayList<>();

        // The list is read once here and reused inside the filter; a null list counts as having no
        // product subscriptions.
        List<ProductSubscriptionDto> productSubscriptionDtoList = contrat.getProductSubscriptionDtoList();

        // Map products from contrat.productSubscriptionDto
        if (productSubscriptionDtoList != null && !productSubscriptionDtoList.isEmpty()) {
            // Each conversion receives the whole contrat as well as the product subscription, so
            // ProductMapper can draw on contract-level data.
            productSubscriptionDtoList.forEach(productSubscriptionDto -> {
                ProductToInstantiateDto dtoWithDeliveryDate = ProductMapper.INSTANCE.toProductToInstantiateDtoFromProductSubscriptionDto(contrat, productSubscriptionDto);
                productToInstantiateDtoList.add(dtoWithDeliveryDate);
            });
        }

        // Map products from the products list, skipping those already covered by a product subscription
        if (products != null && !products.isEmpty()) {
            // When the subscription list is null, every product passes the filter. When it is
            // empty, noneMatch over an empty stream is true, so every product also passes. The
            // match uses case-sensitive String equals between a subscription's type and a
            // product's code.
            products.stream()
                    .filter(product -> productSubscriptionDtoList == null || productSubscriptionDtoList.stream()
                            .noneMatch(productSubscriptionDto -> productSubscriptionDto.getType().equals(product.getCode())))
                    .forEach(product -> {
                        // Catalogue products are converted with ProductMapper's Product-specific
                        // method, which also receives the whole contrat.
                        ProductToInstantiateDto dto = ProductMapper.INSTANCE.toProductToInstantiateDtoFromProduct(contrat, product);
                        productToInstantiateDtoList.add(dto);
                    });
        }

        // The result is never null; it is an empty mutable list when neither source supplies
        // anything.
        return productToInstantiateDtoList;
    }





}
