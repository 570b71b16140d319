package org.cyberix.dto.automation;

import java.util.List;

import lombok.Data;

/**
 * A subscription of an order: its offer, sales document (the subscription code), billing cycle,
 * contract and services.
 */
@Data
public class SubscriptionDTO {

    private String offer;
    private String salesDoc;
    private String billingCycle;
    private String contractCode;
    private String externalReference;
    private String trackerName;
    private String contractDuration;
    private String poNumber;
    private Double invoiceSplit;
    private Double annualRate;
    private List<ServiceDTO> services;
}
