/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/** A usage charge on a subscription; its EDRs are rated into wallet operations. */
@Entity
@DiscriminatorValue("U")
public class UsageChargeInstance extends ChargeInstance {

    private static final long serialVersionUID = 1L;
}
