package org.cyberix.model.conso;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.releve.Mesure;

/**
 * Consommation entre deux mesures (previousMesure -> currentMesure). Une conso estimée n'a que la mesure
 * précédente : ses dates sont alors portées par dateDebutConso / dateConso. L'id, en texte, est l'originRecord
 * des EDR créés depuis la conso.
 */
@Entity
@Table(name = "ct_conso")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ct_conso_seq") })
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Conso extends BaseEntity {

    @Column(name = "quantite", precision = 23, scale = 12)
    private BigDecimal quantite;

    @Enumerated(EnumType.STRING)
    @Column(name = "type_conso")
    private TypeConso typeConso;

    @Enumerated(EnumType.STRING)
    @Column(name = "statut")
    private StatutConso statut;

    @Column(name = "estime")
    private boolean estime;

    /** Fin de la période quand elle ne vient pas de la mesure courante. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_conso")
    private Date dateConso;

    /** Début de la période quand il ne vient pas de la mesure précédente. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_debut_conso")
    private Date dateDebutConso;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "current_mesure_id")
    private Mesure currentMesure;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prev_mesure_id")
    private Mesure previousMesure;

    /** La mesure courante, ou la précédente pour une conso estimée. */
    @JsonIgnore
    public Mesure getEffectiveMesure() {
        return currentMesure != null ? currentMesure : previousMesure;
    }

    /** dateConso, sinon la date du relevé de la mesure courante. */
    public Date getDateCurrentMesure() {
        if (dateConso != null || currentMesure == null) {
            return dateConso;
        }
        return currentMesure.getReleve().getDateReleve();
    }

    /** dateDebutConso, sinon la date du relevé de la mesure précédente. */
    public Date getDatePreviousMesure() {
        return dateDebutConso != null ? dateDebutConso : previousMesure.getReleve().getDateReleve();
    }

    /** Clé de regroupement type + poste, par exemple ENERGIE_ACTIVE_BASE. */
    @JsonIgnore
    public String getTypeAndPoste() {
        return typeConso.name() + "_" + getEffectiveMesure().getPosteHorosaisonnier().name();
    }
}
