/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

/** Bank account details of a payment method. */
@Embeddable
@Getter
@Setter
public class BankCoordinates implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "iban", length = 34)
    private String iban;
}
