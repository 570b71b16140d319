/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/** A charge applied once per recurring period. */
@Entity
@DiscriminatorValue("R")
@Getter
@Setter
public class RecurringChargeInstance extends ChargeInstance {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscription_date")
    private Date subscriptionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "charge_date")
    private Date chargeDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_charge_date")
    private Date nextChargeDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "charged_to_date")
    private Date chargedToDate;

    @Column(name = "apply_in_advance")
    private Boolean applyInAdvance;

    /** Moves the charge to a new period: the date it is charged from, the next charge date and the date it is charged up to. */
    public void advanceChargeDates(Date chargeDate, Date nextChargeDate, Date chargedToDate) {
        this.chargeDate = chargeDate;
        this.nextChargeDate = nextChargeDate;
        this.chargedToDate = chargedToDate;
    }
}
