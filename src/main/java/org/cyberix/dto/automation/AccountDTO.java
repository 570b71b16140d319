package org.cyberix.dto.automation;

import java.util.List;

import lombok.Data;

/**
 * An order's account: the sales organisation (seller) and the payer, bill-to and sold-to parties
 * whose codes make the account code, with its subscriptions.
 */
@Data
public class AccountDTO {

    private String salesOrg;
    private String payer;
    private String billTo;
    private String soldTo;
    private String currency;
    private String descriptionPayer;
    private String descriptionBillTo;
    private String descriptionSoldTo;
    private String companyCode;
    private String vendor;
    private String descriptionVendor;
    private String exemptionReason;
    private List<SubscriptionDTO> subscriptions;
}
