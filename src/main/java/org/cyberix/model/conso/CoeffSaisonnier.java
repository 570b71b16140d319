/*
 * Entity in ct_coeff_saisonnier keyed by a composite CoeffSaisonPrimaryKey of exploitation,
 * billing cycle and month, with one decimal coefficient. It implements IEntity directly instead of
 * extending BaseEntity, so no sequence generates its id.
 */
package org.cyberix.model.conso;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.cyberix.model.IEntity;
import org.cyberix.model.primaryKey.CoeffSaisonPrimaryKey;

/**
 * Coefficient saisonnier appliqué à la conso estimée, par exploitation, cycle de facturation et mois.
 */
@Entity
@Table(name = "ct_coeff_saisonnier")
@NamedQueries({
        // Matches on the billing cycle's id inside the key, plus month and exploitation; all three
        // parameters must be bound.
        @NamedQuery(name = "CoeffSaisonnier.findByBillingCycleAndMonthAndExploitation",
                query = "select c from CoeffSaisonnier c where c.id.billingCycle.id = :billingCycleId and c.id.month = :month and c.id.exploitation = :exploitation")
})
@Getter
@Setter
@NoArgsConstructor
public class CoeffSaisonnier implements IEntity {

    @EmbeddedId
    private CoeffSaisonPrimaryKey id;

    // Precision 23 with scale 12 allows up to 11 digits before the decimal point.
    @Column(name = "coeff", precision = 23, scale = 12)
    private BigDecimal coeff;

    // Leaves the billing cycle of the key unset. It must be set on getId() for the row to match
    // the named query.
    public CoeffSaisonnier(String exploitation, Integer month, BigDecimal coeff) {
        this.id = new CoeffSaisonPrimaryKey();
        this.id.setExploitation(exploitation);
        this.id.setMonth(month);
        this.coeff = coeff;
    }
}
