/*
 * Implements the ProductMapper conversions with explicit null checks and setter calls. A method
 * returns null only when every source argument is null; otherwise it fills whatever fields the
 * non-null arguments provide. Text dates are parsed with a new yyyy-MM-dd SimpleDateFormat per
 * call, and a ParseException is rethrown as an unchecked RuntimeException. The service-id helpers
 * from the interface are called after the plain fields are copied, and they decide whether an
 * activation or termination mapping returns or throws.
 */
package org.cyberix.mapper;

import eec.epi.dto.contrat.ContratDto;
import eec.epi.dto.contrat.ProductSubscriptionDto;
import eec.epi.dto.contrat.SubscriptionDto;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.cyberix.api.dto.billing.ServiceToActivateDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionServicesRequestDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Product;

public class ProductMapperImpl implements ProductMapper {

    @Override
    public ProductToInstantiateDto toProductToInstantiateDtoFromProductSubscriptionDto(ContratDto contrat, ProductSubscriptionDto productSubscriptionDto) {
        // Both arguments must be null for a null result; the contract contributes no field here,
        // so a non-null contract with a null entry gives an empty DTO.
        if (contrat == null && productSubscriptionDto == null) {
            return null;
        }

        ProductToInstantiateDto productToInstantiateDto = new ProductToInstantiateDto();

        if (productSubscriptionDto != null) {
            // The start date is passed through unchanged, with no parsing.
            productToInstantiateDto.setDeliveryDate(productSubscriptionDto.getStartDate());
            productToInstantiateDto.setProductCode(productSubscriptionDto.getType());
            // Attributes come from the interface's type-based helper, so an unknown type gets an
            // empty list.
            productToInstantiateDto.setAttributeInstances(mapAttributeInstancesForServices(productSubscriptionDto));
        }

        return productToInstantiateDto;
    }

    @Override
    public ProductToInstantiateDto toProductToInstantiateDtoFromProduct(ContratDto contrat, Product product) {
        if (contrat == null && product == null) {
            return null;
        }

        ProductToInstantiateDto productToInstantiateDto = new ProductToInstantiateDto();

        if (contrat != null) {
            try {
                // The helper walks contract, subscription and date and returns null at the first
                // missing link, so a contract without a subscription or date leaves deliveryDate
                // unset rather than failing.
                String contratDtoSubscriptionSubscriptionDate = contratSubscriptionSubscriptionDate(contrat);
                if (contratDtoSubscriptionSubscriptionDate != null) {
                    // parse reads from the start of the text, so extra characters after a
                    // yyyy-MM-dd prefix are ignored, while text that does not begin with that
                    // layout throws.
                    productToInstantiateDto.setDeliveryDate(new SimpleDateFormat("yyyy-MM-dd").parse(contratDtoSubscriptionSubscriptionDate));
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        if (product != null) {
            productToInstantiateDto.setProductCode(product.getCode());
        }

        return productToInstantiateDto;
    }

    @Override
    public ServiceToActivateDto toServiceToActivateDtoFromProduct(Product product, Subscription subscription, String terminationDate) {
        // A null result needs all three arguments null; when only some are null, the id lookup
        // below still throws ContratCreationException if the product or subscription is missing.
        if (product == null && subscription == null && terminationDate == null) {
            return null;
        }

        ServiceToActivateDto serviceToActivateDto = new ServiceToActivateDto();

        if (product != null) {
            serviceToActivateDto.setDescription(product.getDescription());
            serviceToActivateDto.setCode(product.getCode());
        }
        if (subscription != null) {
            serviceToActivateDto.setSubscriptionDate(subscription.getSubscriptionDate());
            serviceToActivateDto.setSubscribedTillDate(subscription.getSubscribedTillDate());
            serviceToActivateDto.setAmountPS(subscription.getTotalInvoicingAmountWithTax());
        }
        try {
            if (terminationDate != null) {
                serviceToActivateDto.setRateUntilDate(new SimpleDateFormat("yyyy-MM-dd").parse(terminationDate));
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // The id lookup runs after the other fields and throws when the product, subscription or
        // service-instance list is null, so no DTO is returned in that case; an unmatched code
        // gives a null id.
        serviceToActivateDto.setId(mapServiceToActivateDtoId(product, subscription));
        serviceToActivateDto.setQuantity(BigDecimal.ONE);

        return serviceToActivateDto;
    }

    @Override
    public ServiceToActivateDto toServiceToActivateDtoFromProductSubscriptionDto(ProductSubscriptionDto productSubscriptionDto, Subscription subscription) {
        if (productSubscriptionDto == null && subscription == null) {
            return null;
        }

        ServiceToActivateDto serviceToActivateDto = new ServiceToActivateDto();

        if (productSubscriptionDto != null) {
            serviceToActivateDto.setCode(productSubscriptionDto.getType());
            serviceToActivateDto.setSubscriptionDate(productSubscriptionDto.getStartDate());
            serviceToActivateDto.setSubscribedTillDate(productSubscriptionDto.getEndDate());
            serviceToActivateDto.setRateUntilDate(productSubscriptionDto.getEndDate());
            serviceToActivateDto.setAmountPS(productSubscriptionDto.getAmount());
            serviceToActivateDto.setDescription(productSubscriptionDto.getDescription());
        }

        serviceToActivateDto.setQuantity(BigDecimal.ONE);
        // The lookup throws ContratCreationException when the entry or subscription is null, so a
        // DTO is returned only when both are present.
        serviceToActivateDto.setId(mapServiceToActivateDtoId(productSubscriptionDto, subscription));

        return serviceToActivateDto;
    }

    @Override
    public TerminateSubscriptionServicesRequestDto toTerminateSubscriptionServicesRequestDtoFromProductSubscriptionDto(ProductSubscriptionDto productSubscriptionDto, Subscription subscription) {
        if (productSubscriptionDto == null && subscription == null) {
            return null;
        }

        TerminateSubscriptionServicesRequestDto terminateSubscriptionServicesRequestDto = new TerminateSubscriptionServicesRequestDto();

        if (productSubscriptionDto != null) {
            terminateSubscriptionServicesRequestDto.setTerminationDate(productSubscriptionDto.getEndDate());
        }
        if (subscription != null) {
            terminateSubscriptionServicesRequestDto.setSubscriptionCode(subscription.getCode());
            // orderNumber has no explicit mapping in the interface; it is copied from the
            // subscription under the same name.
            terminateSubscriptionServicesRequestDto.setOrderNumber(subscription.getOrderNumber());
        }
        terminateSubscriptionServicesRequestDto.setTerminationReason("TERM_REASON_1");
        // serviceIds lists every matching service instance and may be empty; a null entry or
        // subscription throws here.
        terminateSubscriptionServicesRequestDto.setServiceIds(mapServiceList(productSubscriptionDto, subscription));

        return terminateSubscriptionServicesRequestDto;
    }

    /**
     * Returns the contract's subscription date string, or null when the contract, its subscription
     * or the date is null.
     */
    private String contratSubscriptionSubscriptionDate(ContratDto contratDto) {
        if (contratDto == null) {
            return null;
        }
        SubscriptionDto subscription = contratDto.getSubscription();
        if (subscription == null) {
            return null;
        }
        String subscriptionDate = subscription.getSubscriptionDate();
        if (subscriptionDate == null) {
            return null;
        }
        return subscriptionDate;
    }
}
