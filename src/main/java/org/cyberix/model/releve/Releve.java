/*
 * JPA entity for a reading row in ct_releve, tied to a meter (compteur), a pds and a list of
 * Mesure rows that it owns through cascading. Its named JPQL queries reach a subscription by
 * joining an Access row whose accessUserId equals pds.idPds. The native queries test whether a
 * reading was billed by walking from rating_edr to billing_invoice. getMesure and getMesures
 * filter the already loaded measures in memory.
 */
package org.cyberix.model.releve;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.pds.Pds;

/**
 * The ID_GENERATOR generator takes ids from the ct_releve_id_seq sequence, and Lombok generates
 * accessors, both constructors and an equals/hashCode over the fields declared here.
 */
@Entity
@Table(name = "ct_releve")
@NamedNativeQueries({
        // A reading counts as invoiced when some rating_edr row has parameter_9, cast to BIGINT,
        // equal to the reading id, and the chain from wallet operation to rated transaction to
        // invoice line ends on an invoice whose status is not DRAFT. DISTINCT folds the repeated
        // rows one reading gets when it feeds several operations or lines. BETWEEN includes both
        // bounds. The next query applies the same chain to a single id.
        @NamedNativeQuery(name = "Releve.findAllBySubscriptionIdAndDateReleveBetweenInInvoice", query = "" +
                "SELECT DISTINCT r.* " +
                "FROM ct_releve r " +
                "JOIN ct_pds cp ON cp.id = r.pds_id " +
                "JOIN medina_access ma ON ma.acces_user_id = cp.id_pds " +
                "JOIN rating_edr e ON CAST(e.parameter_9 AS BIGINT) = r.id " +
                "JOIN billing_wallet_operation bwo ON bwo.edr_id = e.id " +
                "JOIN billing_rated_transaction brt ON brt.id = bwo.rated_transaction_id " +
                "JOIN billing_invoice_line bil ON bil.id = brt.invoice_line_id " +
                "JOIN billing_invoice bi ON bi.id = bil.invoice_id " +
                "WHERE bi.status <> 'DRAFT' " +
                "AND ma.subscription_id = :subscriptionId " +
                "AND r.date_releve BETWEEN :startDate AND :endDate",
                resultClass = Releve.class),
        @NamedNativeQuery(name = "Releve.isReleveInInvoice", query = "" +
                "SELECT DISTINCT r.* " +
                "FROM ct_releve r " +
                "JOIN ct_pds cp ON cp.id = r.pds_id " +
                "JOIN medina_access ma ON ma.acces_user_id = cp.id_pds " +
                "JOIN rating_edr e ON CAST(e.parameter_9 AS BIGINT) = r.id " +
                "JOIN billing_wallet_operation bwo ON bwo.edr_id = e.id " +
                "JOIN billing_rated_transaction brt ON brt.id = bwo.rated_transaction_id " +
                "JOIN billing_invoice_line bil ON bil.id = brt.invoice_line_id " +
                "JOIN billing_invoice bi ON bi.id = bil.invoice_id " +
                "WHERE bi.status <> 'DRAFT' " +
                "AND r.id = :idReleve",
                resultClass = Releve.class)
})
@NamedQueries({
        // A bulk update skips the entity lifecycle and leaves already loaded Releve instances
        // unchanged, and rows at CALCULE keep their status. In findHTARelevesToProcess, a reading
        // already at calculatedStatus or PRECALCULE is picked again only when its date equals the
        // subscription's terminationDate. Every candidate must also fall between subscriptionDate
        // and that termination date, or after subscriptionDate when no termination date is set.
        @javax.persistence.NamedQuery(name = "Releve.changeStatus", query = "update Releve r set statut=:status where id in (:ids) and statut <> 'CALCULE'"),
        @javax.persistence.NamedQuery(name = "Releve.findBTByBillingCycleIdAndEndDate", query = "select r " +
                "from Releve r " +
                "LEFT JOIN r.pds pds " +
                "LEFT JOIN Access ma on pds.idPds = ma.accessUserId " +
                "LEFT JOIN ma.subscription bs " +
                "LEFT JOIN bs.offer ot " +
                "WHERE bs.billingCycle.id = :billingCycleId " +
                "and r.statut = :statut " +
                "and r.dateReleve < :endDate " +
                "and jsonb_extract_path_text(ot.cfValues,'cf_domaine_tension') LIKE '%%BT%%'"),
        @javax.persistence.NamedQuery(name = "Releve.findBySubscriptionIdAndDateReleveBetween", query = "SELECT DISTINCT r FROM Releve r " +
                "LEFT JOIN FETCH r.pds pds " +
                "LEFT JOIN Access ma ON pds.idPds = ma.accessUserId " +
                "LEFT JOIN FETCH r.mesures m " +
                "WHERE ma.subscription.id = :subscriptionId " +
                "AND r.dateReleve BETWEEN :startDate AND :endDate"),
        @javax.persistence.NamedQuery(name = "Releve.findLatestBySubscriptionId", query = "" +
            "SELECT r FROM Releve r " +
            "LEFT JOIN FETCH r.pds pds " +
            "LEFT JOIN Access ma ON pds.idPds = ma.accessUserId " +
            "LEFT JOIN FETCH r.mesures m " +
            "WHERE ma.subscription.id = :subscriptionId " +
            "ORDER BY r.dateReleve DESC"),
        @javax.persistence.NamedQuery(name = "Releve.findRelevesToProcess", query = "select r " +
                "from Releve r " +
                "INNER JOIN r.pds pds " +
                "INNER JOIN Access ma on pds.idPds = ma.accessUserId " +
                "where ma.subscription.id = :subscriptionId " +
                "and r.dateReleve <= :endDate " +
                "and r.statut = :statut " +
                "and r.dateReleve >= ma.subscription.subscriptionDate"),
            @javax.persistence.NamedQuery(name = "Releve.findHTARelevesToProcess", query = "select distinct r " +
                    "from Releve r " +
                    "INNER JOIN FETCH r.pds pds " +
                    "INNER JOIN Access ma on pds.idPds = ma.accessUserId " +
                    "LEFT JOIN FETCH r.compteur " +
                    "LEFT JOIN FETCH r.mesures " +
                    "where ma.subscription.id = :subscriptionId " +
                    "and r.dateReleve <= :endDate " +
                    "and (r.statut = :statut " +
                    "or (r.statut in (:calculatedStatus, 'PRECALCULE') " +
                    "and r.dateReleve = ma.subscription.terminationDate)) " +
                    "and r.dateReleve >= ma.subscription.subscriptionDate " +
                    "and (ma.subscription.terminationDate is null or r.dateReleve <= ma.subscription.terminationDate)"),
        @NamedQuery(name = "Releve.findByDateAndCompteurWithFetch", query = "SELECT r FROM Releve r LEFT JOIN FETCH r.mesures " +
                "WHERE r.dateReleve >= :startOfDay AND r.dateReleve <= :endOfDay " +
                "AND r.compteur = :compteur"),
        @NamedQuery(name = "Releve.findByDateAndPdsId", query = "SELECT r FROM Releve r " +
            "WHERE r.pds.idPds = :idPds " +
            "AND r.dateReleve = :dateReleve"),
        @NamedQuery(name = "Releve.findByIdWithFetchMesures", query = "SELECT r FROM Releve r " +
                "LEFT JOIN FETCH r.pds " +
                "LEFT JOIN FETCH r.compteur " +
                "LEFT JOIN FETCH r.mesures " +
            "WHERE r.id = :id")
})
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = @org.hibernate.annotations.Parameter(name = "sequence_name", value = "ct_releve_id_seq"))
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Releve extends AuditableEntity {

    // Eager, so the meter loads with every reading even when a query names no fetch for it.
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "compteur_id")
    private Compteur compteur;

    // Holds a time as well as a date. This is why findByDateAndCompteurWithFetch matches a day
    // through a startOfDay..endOfDay range, while findByDateAndPdsId needs the exact instant.
    @Column(name = "date_releve")
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateReleve;

    // Stored as the enum constant's name, so renaming a constant breaks existing rows.
    @Column(name = "nature_releve")
    @Enumerated(EnumType.STRING)
    private NatureReleve natureReleve;

    // Identifier of the reading in its source. ReleveImportError keeps the same value when an
    // import fails.
    @Column(name = "id_origine")
    private String idOrigine;

    @Column(name = "origine")
    @Enumerated(EnumType.STRING)
    private OrigineReleve origineReleve;

    // Lazy, so callers outside a session need a query that fetches pds, as the subscription
    // queries do with LEFT JOIN FETCH.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pds_id")
    private Pds pds;

    @Column(name = "code_releve")
    private String codeReleve;

    @Column(name = "code_observation")
    private String codeObservation;

    @Column(name = "code_rfe")
    private String codeRfe;

    @Column(name = "lot")
    private String lot;

    @Column(name = "tournee")
    private String tournee;

    // Compared in the queries against values such as CALCULE and PRECALCULE, which match because
    // the enum is stored by name.
    @Column(name = "statut")
    @Enumerated(EnumType.STRING)
    private StatutReleve statut;

    @Column(name = "type_energie")
    @Enumerated(EnumType.STRING)
    private TypeEnergie typeEnergie;

    // Mesure owns the foreign key through its releve field, and cascade ALL makes saving or
    // deleting a reading do the same to its measures. JsonIgnore keeps the list out of serialized
    // output. The generated equals/hashCode also read this list.
    @JsonIgnore
    @OneToMany(mappedBy="releve", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<Mesure> mesures;

    // Returns the first measure whose poste and nature both match, taken in list order, or null
    // when none does. For example, with measures (A, P1) and (A, P2), asking for A and P2 returns
    // the second one. mesures must be loaded and non-null.
    public Mesure getMesure(NatureMesure natureMesure, PosteHorosaisonnier posteHorosaisonnier) {
        return mesures.stream().filter(mesure -> mesure.getPosteHorosaisonnier() == posteHorosaisonnier && mesure.getNatureMesure() == natureMesure).findFirst().orElse(null);
    }

    // Returns a new list of every measure of that nature, in list order, and an empty list when
    // none matches.
    public List<Mesure> getMesures(NatureMesure natureMesure) {
        return mesures.stream().filter(mesure -> mesure.getNatureMesure() == natureMesure).collect(Collectors.toList());
    }

}
