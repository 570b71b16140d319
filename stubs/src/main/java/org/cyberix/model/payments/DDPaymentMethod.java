/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.cyberix.model.billing.BankCoordinates;

import lombok.Getter;
import lombok.Setter;

/** Payment by SEPA direct debit from a bank account. */
@Entity
@DiscriminatorValue("DIRECTDEBIT")
@Getter
@Setter
public class DDPaymentMethod extends PaymentMethod {

    private static final long serialVersionUID = 1L;

    @Embedded
    private BankCoordinates bankCoordinates;
}
