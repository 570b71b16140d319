/*
 * A JPA entity that holds a reference consumption value for one combination of offer template and
 * subscribed power. The named query looks up rows by both of those keys.
 */
package org.cyberix.model.conso;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.catalog.OfferTemplate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity

@Table(name = "ct_moyennes_consommations")
@NamedQueries(
	{
		@NamedQuery(name = "MoyenneConso.findByPuissanceSouscriteAndOfferId",
				query = "select mc from MoyenneConso mc where mc.puissanceSouscrite = :puissanceSouscrite and mc.offer.id = :offerId")
	}
)
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper=false)
public class MoyenneConso extends BaseEntity {

	@Id
	@Column(name = "id")
	protected Long id;

	// Lazy loading means the offer is fetched only on first access, so that access needs an open
	// persistence session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "offer_id")
	private OfferTemplate offer;

	// Together with the offer, this is one of the two keys the named query matches on.
	@Column(name="puissance_souscrite")
	private BigDecimal puissanceSouscrite;
	
	@Column(name="conso")
	private Long conso;

}
