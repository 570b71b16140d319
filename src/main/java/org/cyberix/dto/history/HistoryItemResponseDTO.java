package org.cyberix.dto.history;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One decommissioning of a terminal as recorded for its billing account.
 */
@Data
@Accessors(chain = true)
public class HistoryItemResponseDTO {

    private String billingAccountCode;
    private String serialNumber;
    private String subscriptionCode;
    private String status;
    private String message;
    private Date date;
}
