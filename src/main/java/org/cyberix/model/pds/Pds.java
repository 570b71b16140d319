package org.cyberix.model.pds;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eec.epi.Utils;
import eec.epi.constant.enums.pds.TypeRaccordement;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.compteur.CompteurWithLastReleveDate;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.releve.Releve;

/**
 * Point de livraison, versionné : une version ACTIF par idPds, les anciennes INACTIF avec leur fin de validité.
 * L'égalité porte sur les champs métier (pas l'id ni les relevés) : l'import s'en sert pour repérer une version inchangée.
 * Le lien avec la souscription passe par l'accès (medina_access.acces_user_id = id_pds).
 */
@Entity
@Table(name = "ct_pds")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ct_pds_seq") })
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false, exclude = "releves")
public class Pds extends AuditableEntity {

    @Column(name = "id_pds", length = 50)
    private String idPds;

    @ManyToOne
    @JoinColumn(name = "exploitation_id")
    private Exploitation exploitation;

    @Column(name = "branchement", length = 50)
    private String branchement;

    @Column(name = "tableau", length = 50)
    private String tableau;

    @Column(name = "info_adresse", length = 4000)
    private String infoAdresse;

    @Column(name = "adresse_1", length = 4000)
    private String adresse_1;

    @Column(name = "adresse_2", length = 4000)
    private String adresse_2;

    @Column(name = "adresse_3", length = 4000)
    private String adresse_3;

    @Column(name = "adresse_4", length = 4000)
    private String adresse_4;

    @Column(name = "quartier", length = 100)
    private String quartier;

    @Column(name = "commune", length = 100)
    private String commune;

    @Column(name = "puissance_transformateur")
    private int puissanceTransformateur;

    @Column(name = "transfo_avant_branchement")
    private boolean transfoAvantBranchement;

    @Column(name = "transformateur_intensite")
    private boolean transformateurIntensite;

    @Column(name = "longueur_conducteur")
    private Long longueurConducteur;

    @Column(name = "coef_tan_phi")
    private boolean coefTanPhi;

    @Column(name = "prime_mensuel_raccordement")
    private Long primeMensuelRaccordement;

    @Column(name = "prime_mensuel_transformation")
    private Long primeMensuelTransformation;

    /** Valeur de StatusPds. */
    @Column(name = "statut_pds", length = 20)
    private String statutPds;

    @Enumerated(EnumType.STRING)
    @Column(name = "type_raccordement")
    private TypeRaccordement typeRaccordement;

    @Temporal(TemporalType.DATE)
    @Column(name = "date_resiliation_contrat")
    private Date dateResiliationContrat;

    @Temporal(TemporalType.DATE)
    @Column(name = "debut_validite")
    private Date debutValidite;

    @Temporal(TemporalType.DATE)
    @Column(name = "fin_validite")
    private Date finValidite;

    @JsonIgnore
    @OneToMany(mappedBy = "pds")
    private List<Releve> releves;

    /**
     * Le transformateur est en amont du branchement : le comptage ne voit pas ses pertes (Joule et fer),
     * le calcul HTA les ajoute.
     */
    public boolean isPdsAvecPertes() {
        return transfoAvantBranchement;
    }

    /**
     * Compteurs relevés sur la période (jours inclus, zone Utils.ZONE), chacun avec la date de son dernier
     * relevé de la période, triés par cette date : le dernier de la liste est le compteur en place en fin de période.
     */
    public static List<CompteurWithLastReleveDate> findCompteursBetweenDates(List<Releve> releves, LocalDate startDate, LocalDate endDate) {
        Map<Long, Releve> lastByCompteur = new LinkedHashMap<>();
        releves.stream()
                .filter(r -> r.getCompteur() != null && r.getDateReleve() != null)
                .filter(r -> {
                    LocalDate day = Utils.dateToLocalDate(r.getDateReleve());
                    return !day.isBefore(startDate) && !day.isAfter(endDate);
                })
                .forEach(r -> lastByCompteur.merge(r.getCompteur().getId(), r,
                        (a, b) -> a.getDateReleve().after(b.getDateReleve()) ? a : b));
        return lastByCompteur.values().stream()
                .sorted(Comparator.comparing(Releve::getDateReleve))
                .map(r -> new CompteurWithLastReleveDate(r.getCompteur(), r.getDateReleve().toInstant()))
                .collect(Collectors.toList());
    }
}
