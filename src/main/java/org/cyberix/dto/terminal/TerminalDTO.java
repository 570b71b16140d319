/*
 * Carries one terminal's serial numbers, billing and subscription codes, a comment and its first
 * and last connection dates, using Lombok-generated accessors.
 */
package org.cyberix.dto.terminal;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Setters are chained and return this, so fields can be set in one expression.
 */
@Data
@Accessors(chain = true)
public class TerminalDTO {

    private Long id;
    private String serialNumber;
    private String serialNumber1;
    private String serialNumber2;
    private String serialNumber3;
    private String serialNumber4;
    private String serialNumber5;
    private String billingAccountCode;
    private String subscriptionCode;
    private String commentText;
    private Date firstConnection;
    private Date lastConnection;

}
