/*
 * A JPA entity that records the consumption quantity of one subscription over a dated period,
 * flagged as either estimated or real. Its named query loads the entries whose end date falls in a
 * range. Its static helpers work on an ordered list of entries. recalculDesEstime changes real
 * quantities in place based on the estimated entries before them. getConsoMoyenne averages the
 * quantities.
 */
package org.cyberix.model.conso;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Subscription;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity

@Table(name = "ct_histo_conso")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
    @Parameter(name = "sequence_name", value = "ct_histo_conso_id_seq") })
@NamedQueries(
		{
			// BETWEEN includes both bounds, so an entry ending exactly on startDate or endDate is
			// returned.
			@NamedQuery(name = "HistoConso.findBySubscriptionIdAndDateBetween",
					query = "SELECT DISTINCT h FROM HistoConso h WHERE h.subscription.id = :subscriptionId AND h.dateFin BETWEEN :startDate AND :endDate")
		}
)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class HistoConso extends BaseEntity {

	// Persisting or merging an entry cascades to its subscription, so a new subscription attached
	// here is saved with it.
	@ManyToOne(cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	@JoinColumn(name = "subscription_id")
	Subscription subscription;
	
	@Column(name="dateDebut")
	Date dateDebut;
	
	@Column(name="dateFin")
	Date dateFin;
	
	@Column(name="type")
	String type;
	
	@Column(name="quantite")
	BigDecimal quantite;
	
	@Column(name = "estime", columnDefinition = "boolean")
	boolean estime;

	/**
	 * Retranche les quantites estimees cumulees du premier histo reel qui les suit.
	 */
	public static void recalculDesEstime(List<HistoConso> histos) {
		// Sum of the estimated quantities seen since the last real entry. For example, estimates
		// 10 and 5 followed by a real 40 leave that real entry at 25.
		BigDecimal bd = BigDecimal.ZERO;
		boolean isLastMonthEstim = false;
        for(HistoConso h: histos) {
            if(h.isEstime())
            {
                bd = bd.add(h.getQuantite());
                isLastMonthEstim = true;
            }
            else{
                // A real entry that directly follows another real entry keeps its quantity.
                // Estimates at the end of the list are never subtracted from anything.
                if(isLastMonthEstim)
                    h.setQuantite(h.getQuantite().add(bd.negate()));

                bd = BigDecimal.ZERO;
                isLastMonthEstim = false;
            }
        }
	}

	/**
	 * Renvoie la conso moyenne des histos de la liste
	 */
	public static BigDecimal getConsoMoyenne(List<HistoConso> histos) {

		final BigDecimal[] consoValue = { BigDecimal.ZERO };

		histos.forEach(conso -> consoValue[0] = consoValue[0].add(conso.getQuantite()));

		// An empty list makes the divisor zero and throws ArithmeticException. For example, 10, 20
		// and 25 give 55 / 3, which is 18.33 at two decimals.
		return consoValue[0].divide(BigDecimal.valueOf(histos.size()), 2, RoundingMode.HALF_DOWN);
	}

	public boolean isBT(){
		// This needs the subscription, its offer and the offer code to be non-null. Any code
		// containing "_BT_" counts.
		return this.subscription.getOffer().getCode().contains("_BT_");
	}
}
