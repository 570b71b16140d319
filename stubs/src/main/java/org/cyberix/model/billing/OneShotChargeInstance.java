/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/** A charge applied once. */
@Entity
@DiscriminatorValue("O")
public class OneShotChargeInstance extends ChargeInstance {

    private static final long serialVersionUID = 1L;
}
