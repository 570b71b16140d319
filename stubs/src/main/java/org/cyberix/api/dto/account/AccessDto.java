/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.cyberix.api.dto.BaseEntityDto;

/** An access point of a subscription. */
@Getter
@Setter
@ToString
public class AccessDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String code;
    /** Code of the subscription. */
    private String subscription;
    private Date startDate;
    private Date subscriptionValidity;
}
