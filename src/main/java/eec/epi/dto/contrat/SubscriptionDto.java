/*
 * Describes a subscription with dates kept as strings and optional custom fields.
 */
package eec.epi.dto.contrat;

import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import lombok.Data;

import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;

@Data
public class SubscriptionDto {
    private String code;
    private String offerTemplate;
    private String subscriptionDate;
    private String terminationDate;
    private String billingCycle;
    private String ratingGroup;
    private CustomFieldsDto customFields;
    private String emailTemplate;
    private Long numeroLot;

    /**
     * Returns null when customFields is null or holds no field under the exploitation-code key,
     * and otherwise returns that field's string value.
     */
    public String getExploitationCode(){
        if (customFields == null){
            return null;
        }
        CustomFieldDto cf = customFields.getCF(CustomFieldsSubscription.CODE_EXPLOITATION.getCode());
        return cf != null ? cf.getStringValue() : null;
    }
}
