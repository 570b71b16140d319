/*
 * An embeddable value grouping an exploitation code, a billing cycle and a month. Lombok's
 * EqualsAndHashCode builds equals and hashCode from all three fields, so two instances holding
 * equal values compare equal.
 */
package org.cyberix.model.primaryKey;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.EqualsAndHashCode;

import org.cyberix.model.billing.BillingCycle;

@Embeddable
@EqualsAndHashCode
public class CoeffSaisonPrimaryKey implements Serializable {

	/**
	 * Exploitation associée à cet enregistrement.
	 */
	@Column(name = "exploitation")
	private String exploitation;
	
	/**
	 * Périodicité de facturation associée à cet enregistrement.
	 */
	@ManyToOne
	@JoinColumn(name = "billing_cycle_id")
	private BillingCycle billingCycle;
	
	/**
	 * Mois associé à cet enregistrement
	 */
	@Column(name = "month")
	private Integer month;
	
	public void setExploitation(String exploitation) {
		this.exploitation = exploitation;
	}

	/**
	 * The cycle is a ManyToOne reference joined on billing_cycle_id, so equality of this key also
	 * relies on BillingCycle's own equals.
	 */
	public void setBillingCycle(BillingCycle billingCycle) {
		this.billingCycle = billingCycle;
	}

	/**
	 * No range check is made, and null is accepted.
	 */
	public void setMonth(Integer month) {
		this.month = month;
	}

	public String getExploitation() {
		return exploitation;
	}

	public BillingCycle getBillingCycle() {
		return billingCycle;
	}

	public Integer getMonth() {
		return month;
	}
	
}
