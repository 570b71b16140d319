/*
 * Turns automation account and subscription input into the platform's hierarchy and subscription
 * request objects, and turns order attribute requests into order attribute entities. The account
 * code from buildAccountCode is reused as the customer code and as the email's local part. The
 * TAAS offer list sets the account's billing cycle when any of its subscriptions uses such an
 * offer. The same list adds the _TAAS suffix to each such subscription's cycle. Each service
 * becomes a product whose attributes are its price conditions followed by three fixed codes.
 */
package org.cyberix.mapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.commercial.OrderAttribute;

public class AutomationMapper {

    /**
     * These three are the only input cycle codes that toSubscriptionsDtoCore renames; the two
     * BC_ANDROID constants are what they become.
     */
    private static final String BC_MONTHLY_25TH = "BC_MONTHLY_25TH";
    private static final String BC_QUATERLY_25TH = "BC_QUATERLY_25TH";
    private static final String BC_YEARLY_25TH = "BC_YEARLY_25TH";
    private static final String BC_ANDROID_QUATERLY_25TH = "BC_ANDROID_QUATERLY_25TH";
    private static final String BC_ANDROID_YEARLY_25TH = "BC_ANDROID_YEARLY_25TH";
    /**
     * Offer codes treated as TAAS, checked against the offer of each subscription.
     */
    private static final List<String> TAAS_OFFERS = List.of("002","005");
    private static final String TAAS_BILLING_CYCLE_SUFFIX = "_TAAS";


    /**
     * Fills the hierarchy with fixed values (category, title, last name, language, VAT, no prefix)
     * plus seller, currency and code taken from the account.
     */
    public static AccountHierarchyDto accountDtoToHierarchyDto(AccountDTO accountDto) {
        AccountHierarchyDto accountHierarchyDto = new AccountHierarchyDto();

        String identifier = buildAccountCode(accountDto);
        accountHierarchyDto.setCustomerCode(identifier);
        accountHierarchyDto.setCustomerCategoryCode("CLIENT");
        accountHierarchyDto.setSellerCode(accountDto.getSalesOrg());
        accountHierarchyDto.setCurrencyCode(accountDto.getCurrency());
        accountHierarchyDto.setTitleCode("Company");
        accountHierarchyDto.setLastName("Automation account");

        // An empty subscription list gives false and so the plain monthly cycle; the list itself
        // must be non-null because stream() is called on it.
        boolean hasTaasOffer = accountDto.getSubscriptions().stream()
                .anyMatch(subscriptionDTO -> TAAS_OFFERS.contains(subscriptionDTO.getOffer()));
        if (hasTaasOffer) {
            accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH_TAAS");
        } else {
            accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH");
        }

        accountHierarchyDto.setLanguageCode("ENG");
        // Using the account code as the local part gives each account its own email address.
        accountHierarchyDto.setEmail(identifier + "@existepas.com");
        accountHierarchyDto.setVatNo("FR00000000000");
        accountHierarchyDto.setUsePrefix(false);

        return accountHierarchyDto;
    }

    /**
     * Joins four fields with underscores; for example salesOrg S1, payer P, billTo B and soldTo T
     * give S1_P_B_T. Any null field throws a NullPointerException from concat.
     */
    public static String buildAccountCode(AccountDTO accountDto) {
        return accountDto.getSalesOrg().concat("_").concat(accountDto.getPayer()).concat("_").concat(accountDto.getBillTo()).concat("_").concat(accountDto.getSoldTo());
    }

    public static List<SubscriptionDto> toSubscriptionsDtoCore(List<SubscriptionDTO> subscriptionDTOList, String userAccountCode) {
        List<SubscriptionDto> subscriptions = new ArrayList<>();

        // Builds one output per input subscription, in input order; each is a
        // SubscriptionAndProductsToInstantiateDto so it can carry products.
        for (SubscriptionDTO subscriptionPostDataDTO : subscriptionDTOList) {
            SubscriptionAndProductsToInstantiateDto subscriptionDto = new SubscriptionAndProductsToInstantiateDto();

            subscriptionDto.setOfferTemplate(subscriptionPostDataDTO.getOffer());
            subscriptionDto.setCode(subscriptionPostDataDTO.getSalesDoc());

            boolean hasTaasOffer = TAAS_OFFERS.contains(subscriptionPostDataDTO.getOffer());
            String subscriptionBillingCycle = "";

            // A switch on a String throws a NullPointerException when the billing cycle is null.
            // Unknown cycles, including ones already ending in _TAAS, pass through unchanged.
            switch (subscriptionPostDataDTO.getBillingCycle()) {
                case BC_MONTHLY_25TH:
                    subscriptionBillingCycle = "BC_ANDROID_MONTHLY_25TH";
                    break;
                case BC_QUATERLY_25TH:
                    subscriptionBillingCycle = BC_ANDROID_QUATERLY_25TH;
                    break;
                case BC_YEARLY_25TH:
                    subscriptionBillingCycle = BC_ANDROID_YEARLY_25TH;
                    break;
                default:
                    subscriptionBillingCycle = subscriptionPostDataDTO.getBillingCycle();
                    break;
            }

            //If it is taas offer then add TAAS to BC
            if(hasTaasOffer && !subscriptionPostDataDTO.getBillingCycle().endsWith(TAAS_BILLING_CYCLE_SUFFIX)) {
                subscriptionBillingCycle = subscriptionBillingCycle + TAAS_BILLING_CYCLE_SUFFIX;
            }

            subscriptionDto.setBillingCycle(subscriptionBillingCycle);

            subscriptionDto.setUserAccount(userAccountCode);

            List<ProductToInstantiateDto> productInstancesDto = new ArrayList<>();

            for (ServiceDTO serviceDTO : subscriptionPostDataDTO.getServices()) {
                ProductToInstantiateDto productToInstantiateDto = new ProductToInstantiateDto();

                List<OrderAttributeDto> orderAttributeDtos = new ArrayList<>();

                // Price condition attributes come first, in their list order, and HWCODE,
                // COMMAND_POST and REFUSE_STATUS are appended after them. The price condition list
                // must be non-null.
                for (PriceCondDTO priceCondDTO : serviceDTO.getPriceCond()) {
                    orderAttributeDtos.add(instantiateAttributeInstance(priceCondDTO.getName(), priceCondDTO.getPrice()));
                }

                orderAttributeDtos.add(instantiateAttributeInstance("HWCODE", serviceDTO.getHwCode()));
                orderAttributeDtos.add(instantiateAttributeInstance("COMMAND_POST", serviceDTO.getCommandPost()));
                orderAttributeDtos.add(instantiateAttributeInstance("REFUSE_STATUS", serviceDTO.getRefuseStatus()));

                productToInstantiateDto.setAttributeInstances(orderAttributeDtos);

                // intValue drops any fractional part, so a quantity of 2.7 becomes 2.
                productToInstantiateDto.setQuantity(BigDecimal.valueOf(serviceDTO.getQuantity().intValue()));

                productToInstantiateDto.setProductCode(serviceDTO.getProduct());

                productInstancesDto.add(productToInstantiateDto);
            }

            subscriptionDto.setProductToInstantiateDto(productInstancesDto);

            subscriptions.add(subscriptionDto);

        }

        return subscriptions;
    }

    /**
     * Only String and Double values are stored. A null or any other type leaves the attribute with
     * its code and no value.
     */
    private static OrderAttributeDto instantiateAttributeInstance(String code, Object value) {
        OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
        orderAttributeDto.setOrderAttributeCode(code);
        if (value instanceof String) orderAttributeDto.setStringValue((String) value);
        if (value instanceof Double) orderAttributeDto.setDoubleValue((Double) value);
        return orderAttributeDto;
    }

    /**
     * Copies the date, string, double and boolean values into a new OrderAttribute. The caller
     * supplies the Attribute it has looked up for the DTO's code.
     */
    public static OrderAttribute instantiateOrderAttribute(OrderAttributeDto orderAttributeDto, Attribute attribute) {
        OrderAttribute orderAttribute = new OrderAttribute();

        // A DTO without a code yields an empty OrderAttribute with no Attribute and no values. A
        // DTO with a code must have a resolved Attribute, or an EntityDoesNotExistsException names
        // that code.
        if (orderAttributeDto.getOrderAttributeCode() != null) {
            if (attribute == null) {
                throw new EntityDoesNotExistsException(Attribute.class, orderAttributeDto.getOrderAttributeCode());
            }
            orderAttribute.setAttribute(attribute);
            orderAttribute.setDateValue(orderAttributeDto.getDateValue());
            orderAttribute.setStringValue(orderAttributeDto.getStringValue());
            orderAttribute.setDoubleValue(orderAttributeDto.getDoubleValue());
            orderAttribute.setBooleanValue(orderAttributeDto.getBooleanValue());
        }
        return orderAttribute;
    }

}
