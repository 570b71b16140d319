/*
 * Declares MapStruct conversions from contract and billing data into billing and catalogue request
 * DTOs, with default helper methods that the mappings call by name or through java(...)
 * expressions. A product-subscription entry becomes either a product to instantiate, with
 * attributes that depend on its type, or a service to activate or terminate. For services, the ids
 * are found by matching the entry against the subscription's service instances. The id and
 * service-list helpers need a non-null subscription with a service-instance list and otherwise
 * throw ContratCreationException, so every mapping that calls them can fail the same way. Dates
 * cross between text and date types with the yyyy-MM-dd pattern.
 */
package org.cyberix.mapper;

import eec.epi.dto.contrat.ContratDto;
import eec.epi.dto.contrat.ProductSubscriptionDto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;
import org.cyberix.api.dto.billing.ServiceToActivateDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionServicesRequestDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Product;
import org.cyberix.service.EpiContratService;

@Mapper
public interface ProductMapper {

    /**
     * Mappers.getMapper loads the implementation class named after this interface with an Impl
     * suffix from the same package, here ProductMapperImpl, once when the interface is
     * initialised.
     */
    ProductMapper INSTANCE = Mappers.getMapper(ProductMapper.class);

    // Custom mappings for ContratDto and ProductSubscriptionDto
    @Mappings({
            // With two source parameters, each source path names the parameter it reads from; the
            // ignored targets are left unset, and attributeInstances is built from the whole entry
            // by the named helper below rather than copied.
            @Mapping(target = "quantity", ignore = true),
            @Mapping(target = "customFields", ignore = true),
            @Mapping(source = "productSubscriptionDto.startDate", target = "deliveryDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(source = "productSubscriptionDto.type", target = "productCode"),
            @Mapping(source = "productSubscriptionDto", target = "attributeInstances", qualifiedByName = "mapAttributeInstancesForServices")
    })
    ProductToInstantiateDto toProductToInstantiateDtoFromProductSubscriptionDto(ContratDto contrat, ProductSubscriptionDto productSubscriptionDto);

    /**
     * Only the product code and the contract's subscription date are mapped explicitly; the date
     * string is parsed with yyyy-MM-dd, so text that does not start with that layout makes the
     * mapping fail.
     */
    @Mappings({
            @Mapping(target = "quantity", ignore = true),
            @Mapping(source = "product.code", target = "productCode"),
            @Mapping(source = "contrat.subscription.subscriptionDate", target = "deliveryDate", dateFormat = "yyyy-MM-dd")
    })
    ProductToInstantiateDto toProductToInstantiateDtoFromProduct(ContratDto contrat, Product product);

    /**
     * Builds at most one order attribute, chosen by the entry type: PROD_SERVICES stores the code,
     * the two subvention types store the description, and the advance-on-consumption type stores
     * the amount as a double. Any other type, a null entry or a null value for the chosen field
     * gives an empty list, never null. For example, type PROD_SUBVENTION_OS with description X1
     * yields one attribute with order-attribute code PROD_SUBVENTION_OS, attribute code
     * 01-code_subvention_os and string value X1.
     */
    @Named("mapAttributeInstancesForServices")
    default List<OrderAttributeDto> mapAttributeInstancesForServices(ProductSubscriptionDto productSubscriptionDto) {
        List<OrderAttributeDto> attributeInstances = new ArrayList<>();

        if (productSubscriptionDto != null && "PROD_SERVICES".equals(productSubscriptionDto.getType())) {
            if (productSubscriptionDto.getCode() != null) {
                OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
                orderAttributeDto.setOrderAttributeCode(productSubscriptionDto.getType());
                orderAttributeDto.setAttributeCode("CODE_ASSISTANCE");
                orderAttributeDto.setStringValue(productSubscriptionDto.getCode());
                attributeInstances.add(orderAttributeDto);
            }
        } else if (productSubscriptionDto != null && "PROD_SUBVENTION_RR".equals(productSubscriptionDto.getType())) {
            if (productSubscriptionDto.getDescription() != null) {
                OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
                orderAttributeDto.setOrderAttributeCode(productSubscriptionDto.getType());
                orderAttributeDto.setAttributeCode("01-code_subvention_rr");
                orderAttributeDto.setStringValue(productSubscriptionDto.getDescription());
                attributeInstances.add(orderAttributeDto);
            }
        } else if (productSubscriptionDto != null && "PROD_SUBVENTION_OS".equals(productSubscriptionDto.getType())) {
            if (productSubscriptionDto.getDescription() != null) {
                OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
                orderAttributeDto.setOrderAttributeCode(productSubscriptionDto.getType());
                orderAttributeDto.setAttributeCode("01-code_subvention_os");
                orderAttributeDto.setStringValue(productSubscriptionDto.getDescription());
                attributeInstances.add(orderAttributeDto);
            }
        } else if (productSubscriptionDto != null && "PROD_AVANCE_SUR_CONSOMMATION".equals(productSubscriptionDto.getType())) {
            if (productSubscriptionDto.getAmount() != null) {
                try {
                    OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
                    orderAttributeDto.setOrderAttributeCode(productSubscriptionDto.getType());
                    orderAttributeDto.setAttributeCode("montant_avance_sur_consommation");
                    // doubleValue() may lose precision for an amount that a double cannot hold
                    // exactly.
                    orderAttributeDto.setDoubleValue(productSubscriptionDto.getAmount().doubleValue());
                    attributeInstances.add(orderAttributeDto);
                } catch (NumberFormatException e) {
                }
            }
        }

        return attributeInstances;
    }



    @Mappings({
        // The id is not copied but looked up among the subscription's service instances by product
        // code; terminationDate, a plain String parameter, is parsed into rateUntilDate, and
        // quantity is always one.
        @Mapping(target = "id", expression = "java(mapServiceToActivateDtoId(product, subscription))"),
            @Mapping(source = "product.description", target = "description"),
            @Mapping(target = "serviceTemplate", ignore = true),
            @Mapping(target = "serviceRenewal", ignore = true),
            @Mapping(target = "productVersion", ignore = true),
            @Mapping(target = "paymentDayInMonthPS", ignore = true),
            @Mapping(target = "overrideCode", ignore = true),
            @Mapping(target = "minimumLabelEl", ignore = true),
            @Mapping(target = "minimumInvoiceSubCategory", ignore = true),
            @Mapping(target = "minimumChargeTemplate", ignore = true),
            @Mapping(target = "minimumAmountEl", ignore = true),
            @Mapping(target = "customFields", ignore = true),
            @Mapping(target = "chargeInstanceOverrides", ignore = true),
            @Mapping(target = "calendarPSCode", ignore = true),
            @Mapping(source = "product.code", target = "code"),
            @Mapping(source = "subscription.subscriptionDate", target = "subscriptionDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(source = "subscription.subscribedTillDate", target = "subscribedTillDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(source = "terminationDate", target = "rateUntilDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "quantity", expression = "java(java.math.BigDecimal.ONE)"),
            @Mapping(source = "subscription.totalInvoicingAmountWithTax", target = "amountPS")
    })
    ServiceToActivateDto toServiceToActivateDtoFromProduct(Product product, Subscription subscription, String terminationDate);

    /**
     * Maps one contract product entry to a service to activate: the entry type becomes the service
     * code, its end date fills both subscribedTillDate and rateUntilDate, and the id comes from
     * matching the entry against the subscription's service instances.
     */
    @Mappings({
            @Mapping(target = "serviceTemplate", ignore = true),
            @Mapping(target = "serviceRenewal", ignore = true),
            @Mapping(target = "productVersion", ignore = true),
            @Mapping(target = "paymentDayInMonthPS", ignore = true),
            @Mapping(target = "minimumLabelEl", ignore = true),
            @Mapping(target = "minimumInvoiceSubCategory", ignore = true),
            @Mapping(target = "minimumChargeTemplate", ignore = true),
            @Mapping(target = "minimumAmountEl", ignore = true),
            @Mapping(target = "customFields", ignore = true),
            @Mapping(target = "chargeInstanceOverrides", ignore = true),
            @Mapping(target = "calendarPSCode", ignore = true),
            @Mapping(source = "productSubscriptionDto.type", target = "code"),
            @Mapping(source = "productSubscriptionDto.startDate", target = "subscriptionDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(source = "productSubscriptionDto.endDate", target = "subscribedTillDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(source = "productSubscriptionDto.endDate", target = "rateUntilDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "quantity", expression = "java(java.math.BigDecimal.ONE)"),
            @Mapping(source = "productSubscriptionDto.amount", target = "amountPS"),
            @Mapping(source = "productSubscriptionDto.description", target = "description"),
            @Mapping(target = "id", expression = "java(mapServiceToActivateDtoId(productSubscriptionDto, subscription))")
    })
    ServiceToActivateDto toServiceToActivateDtoFromProductSubscriptionDto(ProductSubscriptionDto productSubscriptionDto, Subscription subscription);


    /**
     * Builds a termination request for the subscription with a fixed reason code, the entry's end
     * date as termination date, and the ids of every matching service instance rather than only
     * the first.
     */
    @Mappings({
            @Mapping(source = "subscription.code", target = "subscriptionCode"),
            @Mapping(source = "productSubscriptionDto.endDate", target = "terminationDate", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "terminationReason", constant = "TERM_REASON_1"),
            @Mapping(target = "serviceIds", expression = "java(mapServiceList(productSubscriptionDto, subscription))")
    })
    TerminateSubscriptionServicesRequestDto toTerminateSubscriptionServicesRequestDtoFromProductSubscriptionDto(ProductSubscriptionDto productSubscriptionDto, Subscription subscription);


    /**
     * Returns the id of the first service instance whose code equals the product code, or null
     * when none matches; a null product, subscription or service-instance list throws instead of
     * returning null.
     */
    default Long mapServiceToActivateDtoId(Product product, Subscription subscription) {

        if (product != null && subscription != null && subscription.getServiceInstances() != null) {
            return subscription.getServiceInstances().stream()
                    .filter(serviceInstance -> serviceInstance.getCode().equals(product.getCode()))
                    .map(BaseEntity::getId)
                    .findFirst()
                    .orElse(null);
        } else {
            throw new EpiContratService.ContratCreationException("Subscription or service instances are null");
        }
    }

    /**
     * Finds the first service instance whose code equals the entry type and whose subscription
     * date equals the entry start date. When the entry has a non-empty code, a candidate must also
     * carry an attribute whose text value occurs in that code or in the description. Returns null
     * if nothing matches and throws on a null entry, subscription or service-instance list.
     */
    default Long mapServiceToActivateDtoId(ProductSubscriptionDto productSubscriptionDto, Subscription subscription) {
        if (productSubscriptionDto != null && subscription != null && subscription.getServiceInstances() != null) {
            return subscription.getServiceInstances().stream()
                    .filter(serviceInstance -> {
                        boolean b = serviceInstance.getCode().equals(productSubscriptionDto.getType()) &&
                                serviceInstance.getSubscriptionDate().equals(productSubscriptionDto.getStartDate());

                        // A null or empty code skips the attribute check,
                        // so code and date alone decide.
                        if (b && productSubscriptionDto.getCode() != null && !productSubscriptionDto.getCode().isEmpty()) {
                            for (AttributeInstance attributeInstance : serviceInstance.getAttributeInstances()) {
                                // Split the string by the equal sign and get the value part
                                String[] parts = attributeInstance.toString().split("=");
                                // split drops trailing empty strings, so an attribute rendered as
                                // "name=" gives one part and is skipped. For "name=ABC" the value
                                // is ABC, and an entry code XABCY contains it, which selects this
                                // instance. With more than one equals sign, only the text between
                                // the first two is compared.
                                if (parts.length > 1) {
                                    String valueAfterEquals = parts[1];
                                    // Check if the code or the description contains valueAfterEquals
                                    if (productSubscriptionDto.getCode().contains(valueAfterEquals) ||
                                            (productSubscriptionDto.getDescription() != null && productSubscriptionDto.getDescription().contains(valueAfterEquals))) {
                                        return true;
                                    }
                                }
                            }
                            // A code was given but no attribute value occurred in the code or
                            // description, so the instance is rejected even though its code and
                            // date matched.
                            return false;
                        }

                        return b;
                    })
                    .map(BaseEntity::getId)
                    .findFirst()
                    .orElse(null);
        } else {
            throw new EpiContratService.ContratCreationException("Subscription or service instances are null");
        }
    }


    /**
     * Collects the ids of every matching service instance, in list order, using the same attribute
     * test as the id lookup. Unlike that lookup, it compares the instance's delivery date, not its
     * subscription date, with the entry start date. Gives an empty list when nothing matches and
     * throws on a null entry, subscription or service-instance list.
     */
    default List<Long> mapServiceList( ProductSubscriptionDto productSubscriptionDto, Subscription subscription) {
        if (productSubscriptionDto != null && subscription != null && subscription.getServiceInstances() != null) {
            return subscription.getServiceInstances().stream()
                    .filter(serviceInstance -> {
                        boolean b = serviceInstance.getCode().equals(productSubscriptionDto.getType()) &&
                                serviceInstance.getDeliveryDate().equals(productSubscriptionDto.getStartDate());
                        if (b && productSubscriptionDto.getCode() != null && !productSubscriptionDto.getCode().isEmpty()) {
                            for (AttributeInstance attributeInstance : serviceInstance.getAttributeInstances()) {
                                // Split the string by the equal sign and get the value part
                                String[] parts = attributeInstance.toString().split("=");
                                if (parts.length > 1) {
                                    String valueAfterEquals = parts[1];
                                    // Check if the code or the description contains valueAfterEquals
                                    if (productSubscriptionDto.getCode().contains(valueAfterEquals) ||
                                            (productSubscriptionDto.getDescription() != null && productSubscriptionDto.getDescription().contains(valueAfterEquals))) {
                                        return true;
                                    }
                                }
                            }
                            // A non-empty code with no attribute value found in the code or
                            // description excludes this instance from the list.
                            return false;
                        }
                        return b;
                    })
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
        } else {
            throw new EpiContratService.ContratCreationException("Subscription or service are null");
        }
    }
}
