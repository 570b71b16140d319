/*
 * Groups the user account, subscription, access, customer account and product subscriptions into
 * one contract.
 */
package eec.epi.dto.contrat;

import java.util.List;

import lombok.Data;

@Data
public class ContratDto {
    private UserAccountDto userAccount;
    private SubscriptionDto subscription;
    private AccessDto access;
    private CustomerAccountDto customerAccount;
    private List<ProductSubscriptionDto> productSubscriptionDtoList;
}
