/*
 * Holds the persistent columns of one billing line, which concrete entity subclasses inherit as a
 * JPA mapped superclass, so the columns are written into each subclass's own table and this type
 * cannot be queried by itself. Values reach a line through the setters or are copied wholesale
 * from another line by the protected copy constructor, and are read back through the getters; no
 * method here derives one value from another. Just before each insert and update, a lifecycle
 * callback walks the runtime class hierarchy and replaces every null BigDecimal field with zero,
 * while String and Integer columns keep exactly what was set. Dates are kept as strings and are
 * never parsed or checked.
 */
package org.cyberix.model.factu;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.cyberix.model.AuditableEntity;

/**
 * As a mapped superclass, it has no table of its own; every column declared below is repeated in
 * the table of each subclass entity, so renaming a column name here changes the schema of all of
 * those tables at once.
 */
@MappedSuperclass
public abstract class FactuLine extends AuditableEntity {

    /**
     * Unlike the other text columns, this String has no initializer, so a freshly built line holds
     * null here until setOffre is called, and the pre-save callback never touches String fields.
     */
    @Column(name = "offre")
    private String offre;

    /**
     * Dates are plain strings with no format enforced anywhere in this class; the empty-string
     * default means a new line writes "" rather than NULL unless a setter or the copy constructor
     * replaces it.
     */
    @Column(name = "date_debut")
    private String dateDebut = "";

    /**
     * Nothing here checks that this value follows dateDebut or even that it is a date, so ordering
     * and format are entirely up to whoever fills the line.
     */
    @Column(name = "date_fin")
    private String dateFin = "";

    @Column(name = "date_echeance_facture")
    private String dateEcheanceFacture = "";

    @Column(name = "date_facture")
    private String dateFacture = "";

    /**
     * Integer identifiers here and below start as null and are still null after saving, because
     * the callback only replaces fields whose declared type is BigDecimal.
     */
    @Column(name = "numero_client")
    private Integer numeroClient;

    @Column(name = "numero_payeur")
    private Integer numeroPayeur;

    @Column(name = "numero_police")
    private Integer numeroPolice;

    /**
     * The Java field name differs from the column name, so JPQL queries must use exploitation
     * while native SQL must use exploit; the same split applies to numSequence and num_seq below.
     */
    @Column(name = "exploit")
    private String exploitation = "";

    @Column(name = "num_seq")
    private Integer numSequence;

    @Column(name = "nb_total")
    private Integer nbTotal;

    /**
     * The length of 1 only shapes the column definition when the schema is generated from these
     * mappings; setTypeFacture itself accepts a longer string, and the database decides what
     * happens to it at flush.
     */
    @Column(name = "type_facture", length = 1)
    private String typeFacture = "";

    @Column(name = "numero_facture")
    private Integer numeroFacture;

    /**
     * Integer like the identifiers above, so it is not defaulted to zero on save even though the
     * neighbouring measurement fields are BigDecimal and are.
     */
    @Column(name = "mesure_eai")
    private Integer mesureEai;

    /**
     * First BigDecimal field: all such fields start null and are set to BigDecimal.ZERO only
     * before insert or update, so code that reads them on a line that has never been saved must
     * still handle null.
     */
    @Column(name = "conso_eai")
    private BigDecimal consoEai;

    @Column(name = "conso_avant_depose")
    private BigDecimal consoAvantDepose;

    @Column(name = "production_avant_depose")
    private BigDecimal productionAvantDepose;

    /**
     * Another empty-string date pair, scoped to the eai fields that follow; it is independent of
     * dateDebut and dateFin and nothing keeps the two ranges consistent.
     */
    @Column(name = "date_debut_ea_base")
    private String dateDebutEaBase = "";

    @Column(name = "date_fin_ea_base")
    private String dateFinEaBase = "";

    /**
     * The qte, pu, montant...Ht and montant...Ttc fields form a group that repeats for most
     * charges below; the class stores each value as given and never computes one from the others,
     * so keeping them consistent is the caller's job.
     */
    @Column(name = "qte_eai")
    private BigDecimal qteEai;

    @Column(name = "pu_eai")
    private BigDecimal puEai;

    @Column(name = "montant_eai_ht")
    private BigDecimal montantEaiHt;

    @Column(name = "montant_eai_ttc")
    private BigDecimal montantEaiTtc;

    /**
     * The prime raccordement and prime transfo amounts exist only as an Ht and Ttc pair, with no
     * qte or pu field and no date range of their own.
     */
    @Column(name = "montant_prime_raccordement_ht")
    private BigDecimal montantPrimeRaccordementHt;

    @Column(name = "montant_prime_raccordement_ttc")
    private BigDecimal montantPrimeRaccordementTtc;

    @Column(name = "montant_prime_transfo_ht")
    private BigDecimal montantPrimeTransfoHt;

    @Column(name = "montant_prime_transfo_ttc")
    private BigDecimal montantPrimeTransfoTtc;

    /**
     * Period strings for the prime fixe group, defaulting to "" like the other dates; the group
     * then follows the usual qte, pu, Ht, Ttc layout.
     */
    @Column(name = "date_debut_prime_fixe")
    private String dateDebutPrimeFixe = "";

    @Column(name = "date_fin_prime_fixe")
    private String dateFinPrimeFixe = "";

    @Column(name = "qte_prime_fixe")
    private BigDecimal qtePrimeFixe;

    @Column(name = "pu_prime_fixe")
    private BigDecimal puPrimeFixe;

    @Column(name = "montant_prime_fixe_ht")
    private BigDecimal montantPrimeFixeHt;

    @Column(name = "montant_prime_fixe_ttc")
    private BigDecimal montantPrimeFixeTtc;

    /**
     * The taxe com group has the four-field layout but no date range, unlike the eai, prime fixe
     * and red cpt groups.
     */
    @Column(name = "qte_taxe_com")
    private BigDecimal qteTaxeCom;

    @Column(name = "pu_taxe_com")
    private BigDecimal puTaxeCom;

    @Column(name = "montant_taxe_com_ht")
    private BigDecimal montantTaxeComHt;

    @Column(name = "montant_taxe_com_ttc")
    private BigDecimal montantTaxeComTtc;

    /**
     * The red cpt group owns this date range; the EntCpt and LocCpt variants further down have no
     * dates of their own.
     */
    @Column(name = "date_debut_red_cpt")
    private String dateDebutRedCpt = "";

    @Column(name = "date_fin_red_cpt")
    private String dateFinRedCpt = "";

    @Column(name = "qte_red_cpt")
    private BigDecimal qteRedCpt;

    @Column(name = "pu_red_cpt")
    private BigDecimal puRedCpt;

    @Column(name = "montant_red_cpt_ht")
    private BigDecimal montantRedCptHt;

    @Column(name = "montant_red_cpt_ttc")
    private BigDecimal montantRedCptTtc;

    /**
     * EntCpt variant of the red cpt group, stored alongside the plain red cpt values; nothing here
     * adds the variants into the plain group or the line totals.
     */
    @Column(name = "qte_red_cpt_ent_cpt")
    private BigDecimal qteRedCptEntCpt;

    @Column(name = "pu_red_cpt_ent_cpt")
    private BigDecimal puRedCptEntCpt;

    @Column(name = "montant_red_cpt_ent_cpt_ht")
    private BigDecimal montantRedCptEntCptHt;

    @Column(name = "montant_red_cpt_ent_cpt_ttc")
    private BigDecimal montantRedCptEntCptTtc;

    @Column(name = "qte_red_cpt_loc_cpt")
    private BigDecimal qteRedCptLocCpt;

    @Column(name = "pu_red_cpt_loc_cpt")
    private BigDecimal puRedCptLocCpt;

    @Column(name = "montant_red_cpt_loc_cpt_ht")
    private BigDecimal montantRedCptLocCptHt;

    @Column(name = "montant_red_cpt_loc_cpt_ttc")
    private BigDecimal montantRedCptLocCptTtc;

    /**
     * From here through the mise service solaire group, each charge has the same four fields with
     * matching column names, so adding a charge means adding four fields, four copy lines, four
     * getters and four setters; the zero-default callback picks up the new BigDecimal fields
     * without any change.
     */
    @Column(name = "qte_frais_absence_rdv")
    private BigDecimal qteFraisAbsenceRdv;

    @Column(name = "pu_frais_absence_rdv")
    private BigDecimal puFraisAbsenceRdv;

    @Column(name = "montant_frais_absence_rdv_ht")
    private BigDecimal montantFraisAbsenceRdvHt;

    @Column(name = "montant_frais_absence_rdv_ttc")
    private BigDecimal montantFraisAbsenceRdvTtc;

    @Column(name = "qte_frais_bris_scelle")
    private BigDecimal qteFraisBrisScelle;

    @Column(name = "pu_frais_bris_scelle")
    private BigDecimal puFraisBrisScelle;

    @Column(name = "montant_frais_bris_scelle_ht")
    private BigDecimal montantFraisBrisScelleHt;

    @Column(name = "montant_frais_bris_scelle_ttc")
    private BigDecimal montantFraisBrisScelleTtc;

    @Column(name = "qte_frais_coupure_impayes")
    private BigDecimal qteFraisCoupureImpayes;

    @Column(name = "pu_frais_coupure_impayes")
    private BigDecimal puFraisCoupureImpayes;

    @Column(name = "montant_frais_coupure_impayes_ht")
    private BigDecimal montantFraisCoupureImpayesHt;

    @Column(name = "montant_frais_coupure_impayes_ttc")
    private BigDecimal montantFraisCoupureImpayesTtc;

    @Column(name = "qte_frais_coupure_poteau")
    private BigDecimal qteFraisCoupurePoteau;

    @Column(name = "pu_frais_coupure_poteau")
    private BigDecimal puFraisCoupurePoteau;

    @Column(name = "montant_frais_coupure_poteau_ht")
    private BigDecimal montantFraisCoupurePoteauHt;

    @Column(name = "montant_frais_coupure_poteau_ttc")
    private BigDecimal montantFraisCoupurePoteauTtc;

    @Column(name = "qte_frais_depannage_injus")
    private BigDecimal qteFraisDepannageInjus;

    @Column(name = "pu_frais_depannage_injus")
    private BigDecimal puFraisDepannageInjus;

    @Column(name = "montant_frais_depannage_injus_ht")
    private BigDecimal montantFraisDepannageInjusHt;

    @Column(name = "montant_frais_depannage_injus_ttc")
    private BigDecimal montantFraisDepannageInjusTtc;

    @Column(name = "qte_frais_duplicata")
    private BigDecimal qteFraisDuplicata;

    @Column(name = "pu_frais_duplicata")
    private BigDecimal puFraisDuplicata;

    @Column(name = "montant_frais_duplicata_ht")
    private BigDecimal montantFraisDuplicataHt;

    @Column(name = "montant_frais_duplicata_ttc")
    private BigDecimal montantFraisDuplicataTtc;

    @Column(name = "qte_frais_entretien_solaire")
    private BigDecimal qteFraisEntretienSolaire;

    @Column(name = "pu_frais_entretien_solaire")
    private BigDecimal puFraisEntretienSolaire;

    @Column(name = "montant_frais_entretien_solaire_ht")
    private BigDecimal montantFraisEntretienSolaireHt;

    @Column(name = "montant_frais_entretien_solaire_ttc")
    private BigDecimal montantFraisEntretienSolaireTtc;

    @Column(name = "qte_frais_equipement_solaire")
    private BigDecimal qteFraisEquipementSolaire;

    @Column(name = "pu_frais_equipement_solaire")
    private BigDecimal puFraisEquipementSolaire;

    @Column(name = "montant_frais_equipement_solaire_ht")
    private BigDecimal montantFraisEquipementSolaireHt;

    @Column(name = "montant_frais_equipement_solaire_ttc")
    private BigDecimal montantFraisEquipementSolaireTtc;

    @Column(name = "qte_frais_etalonage_compteur")
    private BigDecimal qteFraisEtalonageCompteur;

    @Column(name = "pu_frais_etalonage_compteur")
    private BigDecimal puFraisEtalonageCompteur;

    @Column(name = "montant_frais_etalonage_compteur_ht")
    private BigDecimal montantFraisEtalonageCompteurHt;

    @Column(name = "montant_frais_etalonage_compteur_ttc")
    private BigDecimal montantFraisEtalonageCompteurTtc;

    @Column(name = "qte_frais_intervention_diverse")
    private BigDecimal qteFraisInterventionDiverse;

    @Column(name = "pu_frais_intervention_diverse")
    private BigDecimal puFraisInterventionDiverse;

    @Column(name = "montant_frais_intervention_diverse_ht")
    private BigDecimal montantFraisInterventionDiverseHt;

    @Column(name = "montant_frais_intervention_diverse_ttc")
    private BigDecimal montantFraisInterventionDiverseTtc;

    @Column(name = "qte_frais_penalite_fraude")
    private BigDecimal qteFraisPenaliteFraude;

    @Column(name = "pu_frais_penalite_fraude")
    private BigDecimal puFraisPenaliteFraude;

    @Column(name = "montant_frais_penalite_fraude_ht")
    private BigDecimal montantFraisPenaliteFraudeHt;

    @Column(name = "montant_frais_penalite_fraude_ttc")
    private BigDecimal montantFraisPenaliteFraudeTtc;

    @Column(name = "qte_frais_penalite_retard_paiement")
    private BigDecimal qteFraisPenaliteRetardPaiement;

    @Column(name = "pu_frais_penalite_retard_paiement")
    private BigDecimal puFraisPenaliteRetardPaiement;

    @Column(name = "montant_frais_penalite_retard_paiement_ht")
    private BigDecimal montantFraisPenaliteRetardPaiementHt;

    @Column(name = "montant_frais_penalite_retard_paiement_ttc")
    private BigDecimal montantFraisPenaliteRetardPaiementTtc;

    @Column(name = "qte_frais_relance")
    private BigDecimal qteFraisRelance;

    @Column(name = "pu_frais_relance")
    private BigDecimal puFraisRelance;

    @Column(name = "montant_frais_relance_ht")
    private BigDecimal montantFraisRelanceHt;

    @Column(name = "montant_frais_relance_ttc")
    private BigDecimal montantFraisRelanceTtc;

    @Column(name = "qte_frais_reparation_degradation")
    private BigDecimal qteFraisReparationDegradation;

    @Column(name = "pu_frais_reparation_degradation")
    private BigDecimal puFraisReparationDegradation;

    @Column(name = "montant_frais_reparation_degradation_ht")
    private BigDecimal montantFraisReparationDegradationHt;

    @Column(name = "montant_frais_reparation_degradation_ttc")
    private BigDecimal montantFraisReparationDegradationTtc;

    @Column(name = "qte_frais_vol_fourniture")
    private BigDecimal qteFraisVolFourniture;

    @Column(name = "pu_frais_vol_fourniture")
    private BigDecimal puFraisVolFourniture;

    @Column(name = "montant_frais_vol_fourniture_ht")
    private BigDecimal montantFraisVolFournitureHt;

    @Column(name = "montant_frais_vol_fourniture_ttc")
    private BigDecimal montantFraisVolFournitureTtc;

    @Column(name = "qte_mise_service_solaire")
    private BigDecimal qteMiseServiceSolaire;

    @Column(name = "pu_mise_service_solaire")
    private BigDecimal puMiseServiceSolaire;

    @Column(name = "montant_mise_service_solaire_ht")
    private BigDecimal montantMiseServiceSolaireHt;

    @Column(name = "montant_mise_service_solaire_ttc")
    private BigDecimal montantMiseServiceSolaireTtc;

    /**
     * The remise amounts come only as an Ht and Ttc pair, and nothing here subtracts them from any
     * total.
     */
    @Column(name = "montant_remise_ht")
    private BigDecimal montantRemiseHt;

    @Column(name = "montant_remise_ttc")
    private BigDecimal montantRemiseTtc;

    /**
     * The taxe fields keep amounts for suffixes 3 and 6 but only a base for suffix 0; the class
     * does not check that any base and its amount agree.
     */
    @Column(name = "montant_taxe_3")
    private BigDecimal montantTaxe3;

    @Column(name = "montant_taxe_6")
    private BigDecimal montantTaxe6;

    @Column(name = "base_taxe_0")
    private BigDecimal baseTaxe0;

    @Column(name = "base_taxe_3")
    private BigDecimal baseTaxe3;

    @Column(name = "base_taxe_6")
    private BigDecimal baseTaxe6;

    /**
     * Line totals are stored independently of the per-charge amounts above; nothing here sums
     * them, so they change only through their setters or the copy constructor.
     */
    @Column(name = "montant_ht")
    private BigDecimal montantHt;

    @Column(name = "montant_ttc")
    private BigDecimal montantTtc;

    @Column(name = "montant_taxe")
    private BigDecimal montantTaxe;

    /**
     * Copies every column declared in this class from another line; being protected, it is
     * reachable from subclasses and this package only. Fields are assigned by reference, which is
     * harmless because String, Integer and BigDecimal are immutable. A null argument fails with
     * NullPointerException on the first read. The superclass is initialised through its
     * no-argument constructor, so nothing inherited from AuditableEntity is copied by these
     * assignments.
     */
    protected FactuLine(FactuLine factuLine) {

        // Field initializers have already run before this body, so the empty-string date defaults
        // are overwritten here; a null in the source therefore becomes null in the copy rather
        // than "".
        this.offre = factuLine.offre;
        this.dateDebut = factuLine.dateDebut;
        this.dateFin = factuLine.dateFin;
        this.dateEcheanceFacture = factuLine.dateEcheanceFacture;
        this.dateFacture = factuLine.dateFacture;
        this.numeroClient = factuLine.numeroClient;
        this.numeroPayeur = factuLine.numeroPayeur;
        this.numeroPolice = factuLine.numeroPolice;
        this.exploitation = factuLine.exploitation;
        this.numSequence = factuLine.numSequence;
        this.nbTotal = factuLine.nbTotal;
        // The value is copied unchecked, so a source line whose type string is longer than the
        // column length passes it on unchanged.
        this.typeFacture = factuLine.typeFacture;
        this.numeroFacture = factuLine.numeroFacture;
        this.mesureEai = factuLine.mesureEai;
        // Null BigDecimals are copied as null too; they become zero only when the copy itself is
        // saved, so a copy taken from an unsaved line may still hold nulls.
        this.consoEai = factuLine.consoEai;
        this.consoAvantDepose = factuLine.consoAvantDepose;
        this.productionAvantDepose = factuLine.productionAvantDepose;
        this.dateDebutEaBase = factuLine.dateDebutEaBase;
        this.dateFinEaBase = factuLine.dateFinEaBase;
        this.qteEai = factuLine.qteEai;
        this.puEai = factuLine.puEai;
        this.montantEaiHt = factuLine.montantEaiHt;
        this.montantEaiTtc = factuLine.montantEaiTtc;
        this.montantPrimeRaccordementHt = factuLine.montantPrimeRaccordementHt;
        this.montantPrimeRaccordementTtc = factuLine.montantPrimeRaccordementTtc;
        this.montantPrimeTransfoHt = factuLine.montantPrimeTransfoHt;
        this.montantPrimeTransfoTtc = factuLine.montantPrimeTransfoTtc;
        this.dateDebutPrimeFixe = factuLine.dateDebutPrimeFixe;
        this.dateFinPrimeFixe = factuLine.dateFinPrimeFixe;
        this.qtePrimeFixe = factuLine.qtePrimeFixe;
        this.puPrimeFixe = factuLine.puPrimeFixe;
        this.montantPrimeFixeHt = factuLine.montantPrimeFixeHt;
        this.montantPrimeFixeTtc = factuLine.montantPrimeFixeTtc;
        this.qteTaxeCom = factuLine.qteTaxeCom;
        this.puTaxeCom = factuLine.puTaxeCom;
        this.montantTaxeComHt = factuLine.montantTaxeComHt;
        this.montantTaxeComTtc = factuLine.montantTaxeComTtc;
        this.dateDebutRedCpt = factuLine.dateDebutRedCpt;
        this.dateFinRedCpt = factuLine.dateFinRedCpt;
        this.qteRedCpt = factuLine.qteRedCpt;
        this.puRedCpt = factuLine.puRedCpt;
        this.montantRedCptHt = factuLine.montantRedCptHt;
        this.montantRedCptTtc = factuLine.montantRedCptTtc;
        this.qteRedCptEntCpt = factuLine.qteRedCptEntCpt;
        this.puRedCptEntCpt = factuLine.puRedCptEntCpt;
        this.montantRedCptEntCptHt = factuLine.montantRedCptEntCptHt;
        this.montantRedCptEntCptTtc = factuLine.montantRedCptEntCptTtc;
        this.qteRedCptLocCpt = factuLine.qteRedCptLocCpt;
        this.puRedCptLocCpt = factuLine.puRedCptLocCpt;
        this.montantRedCptLocCptHt = factuLine.montantRedCptLocCptHt;
        this.montantRedCptLocCptTtc = factuLine.montantRedCptLocCptTtc;
        // These assignments follow the order of the field declarations, which makes a missing
        // field easy to spot; a field left out here would keep its initializer in the copy, "" or
        // null, instead of the source value.
        this.qteFraisAbsenceRdv = factuLine.qteFraisAbsenceRdv;
        this.puFraisAbsenceRdv = factuLine.puFraisAbsenceRdv;
        this.montantFraisAbsenceRdvHt = factuLine.montantFraisAbsenceRdvHt;
        this.montantFraisAbsenceRdvTtc = factuLine.montantFraisAbsenceRdvTtc;
        this.qteFraisBrisScelle = factuLine.qteFraisBrisScelle;
        this.puFraisBrisScelle = factuLine.puFraisBrisScelle;
        this.montantFraisBrisScelleHt = factuLine.montantFraisBrisScelleHt;
        this.montantFraisBrisScelleTtc = factuLine.montantFraisBrisScelleTtc;
        this.qteFraisCoupureImpayes = factuLine.qteFraisCoupureImpayes;
        this.puFraisCoupureImpayes = factuLine.puFraisCoupureImpayes;
        this.montantFraisCoupureImpayesHt = factuLine.montantFraisCoupureImpayesHt;
        this.montantFraisCoupureImpayesTtc = factuLine.montantFraisCoupureImpayesTtc;
        this.qteFraisCoupurePoteau = factuLine.qteFraisCoupurePoteau;
        this.puFraisCoupurePoteau = factuLine.puFraisCoupurePoteau;
        this.montantFraisCoupurePoteauHt = factuLine.montantFraisCoupurePoteauHt;
        this.montantFraisCoupurePoteauTtc = factuLine.montantFraisCoupurePoteauTtc;
        this.qteFraisDepannageInjus = factuLine.qteFraisDepannageInjus;
        this.puFraisDepannageInjus = factuLine.puFraisDepannageInjus;
        this.montantFraisDepannageInjusHt = factuLine.montantFraisDepannageInjusHt;
        this.montantFraisDepannageInjusTtc = factuLine.montantFraisDepannageInjusTtc;
        this.qteFraisDuplicata = factuLine.qteFraisDuplicata;
        this.puFraisDuplicata = factuLine.puFraisDuplicata;
        this.montantFraisDuplicataHt = factuLine.montantFraisDuplicataHt;
        this.montantFraisDuplicataTtc = factuLine.montantFraisDuplicataTtc;
        this.qteFraisEntretienSolaire = factuLine.qteFraisEntretienSolaire;
        this.puFraisEntretienSolaire = factuLine.puFraisEntretienSolaire;
        this.montantFraisEntretienSolaireHt = factuLine.montantFraisEntretienSolaireHt;
        this.montantFraisEntretienSolaireTtc = factuLine.montantFraisEntretienSolaireTtc;
        this.qteFraisEquipementSolaire = factuLine.qteFraisEquipementSolaire;
        this.puFraisEquipementSolaire = factuLine.puFraisEquipementSolaire;
        this.montantFraisEquipementSolaireHt = factuLine.montantFraisEquipementSolaireHt;
        this.montantFraisEquipementSolaireTtc = factuLine.montantFraisEquipementSolaireTtc;
        this.qteFraisEtalonageCompteur = factuLine.qteFraisEtalonageCompteur;
        this.puFraisEtalonageCompteur = factuLine.puFraisEtalonageCompteur;
        this.montantFraisEtalonageCompteurHt = factuLine.montantFraisEtalonageCompteurHt;
        this.montantFraisEtalonageCompteurTtc = factuLine.montantFraisEtalonageCompteurTtc;
        this.qteFraisInterventionDiverse = factuLine.qteFraisInterventionDiverse;
        this.puFraisInterventionDiverse = factuLine.puFraisInterventionDiverse;
        this.montantFraisInterventionDiverseHt = factuLine.montantFraisInterventionDiverseHt;
        this.montantFraisInterventionDiverseTtc = factuLine.montantFraisInterventionDiverseTtc;
        this.qteFraisPenaliteFraude = factuLine.qteFraisPenaliteFraude;
        this.puFraisPenaliteFraude = factuLine.puFraisPenaliteFraude;
        this.montantFraisPenaliteFraudeHt = factuLine.montantFraisPenaliteFraudeHt;
        this.montantFraisPenaliteFraudeTtc = factuLine.montantFraisPenaliteFraudeTtc;
        this.qteFraisPenaliteRetardPaiement = factuLine.qteFraisPenaliteRetardPaiement;
        this.puFraisPenaliteRetardPaiement = factuLine.puFraisPenaliteRetardPaiement;
        this.montantFraisPenaliteRetardPaiementHt = factuLine.montantFraisPenaliteRetardPaiementHt;
        this.montantFraisPenaliteRetardPaiementTtc = factuLine.montantFraisPenaliteRetardPaiementTtc;
        this.qteFraisRelance = factuLine.qteFraisRelance;
        this.puFraisRelance = factuLine.puFraisRelance;
        this.montantFraisRelanceHt = factuLine.montantFraisRelanceHt;
        this.montantFraisRelanceTtc = factuLine.montantFraisRelanceTtc;
        this.qteFraisReparationDegradation = factuLine.qteFraisReparationDegradation;
        this.puFraisReparationDegradation = factuLine.puFraisReparationDegradation;
        this.montantFraisReparationDegradationHt = factuLine.montantFraisReparationDegradationHt;
        this.montantFraisReparationDegradationTtc = factuLine.montantFraisReparationDegradationTtc;
        this.qteFraisVolFourniture = factuLine.qteFraisVolFourniture;
        this.puFraisVolFourniture = factuLine.puFraisVolFourniture;
        this.montantFraisVolFournitureHt = factuLine.montantFraisVolFournitureHt;
        this.montantFraisVolFournitureTtc = factuLine.montantFraisVolFournitureTtc;
        this.qteMiseServiceSolaire = factuLine.qteMiseServiceSolaire;
        this.puMiseServiceSolaire = factuLine.puMiseServiceSolaire;
        this.montantMiseServiceSolaireHt = factuLine.montantMiseServiceSolaireHt;
        this.montantMiseServiceSolaireTtc = factuLine.montantMiseServiceSolaireTtc;
        this.montantRemiseHt = factuLine.montantRemiseHt;
        this.montantRemiseTtc = factuLine.montantRemiseTtc;
        this.montantTaxe3 = factuLine.montantTaxe3;
        this.montantTaxe6 = factuLine.montantTaxe6;
        this.baseTaxe0 = factuLine.baseTaxe0;
        this.baseTaxe3 = factuLine.baseTaxe3;
        this.baseTaxe6 = factuLine.baseTaxe6;
        // Totals are copied as stored and not recomputed from the copied charges, so a copy stays
        // exactly as consistent as its source.
        this.montantHt = factuLine.montantHt;
        this.montantTtc = factuLine.montantTtc;
        this.montantTaxe = factuLine.montantTaxe;

    }

    // Before saving, sets every null BigDecimal field of this class hierarchy to zero.
    @PrePersist
    @PreUpdate
    private void defaultNullBigDecimalsToZero() {
        // clazz starts at the runtime subclass, not at FactuLine, so BigDecimal fields declared by
        // subclasses are defaulted as well, then the walk climbs through FactuLine and
        // AuditableEntity. For example, a subclass with one extra null BigDecimal field gets that
        // field and every null one here, such as montantHt, set to zero in a single pass.
        Class<?> clazz = this.getClass();
        // getSuperclass returns null above Object and Object itself is excluded, so the loop ends
        // after visiting the topmost class below Object.
        while (clazz != null && clazz != Object.class) {
            // getDeclaredFields lists only the fields declared by that one class, private ones
            // included but inherited ones not, which is why the loop must climb level by level;
            // static fields are listed too and go through the same check.
            for (Field field : clazz.getDeclaredFields()) {
                // The test compares declared types exactly, so a field declared as Number or
                // Object is skipped even if it holds a BigDecimal, while any BigDecimal field is
                // set to zero whether or not it is a mapped column.
                if (field.getType() == BigDecimal.class) {
                    try {
                        // The fields are private, so reflection needs access granted before get
                        // and set; an IllegalAccessException for one field leaves it unchanged and
                        // the walk continues with the next.
                        field.setAccessible(true);
                        // Only null values are replaced; a value already set, zero, negative or
                        // positive, is left as it is, so running the callback on every update
                        // gives the same result each time.
                        if (field.get(this) == null) {
                            // BigDecimal.ZERO has scale 0, so after saving, equals against a value
                            // such as 0.00 returns false while compareTo returns 0; compare
                            // amounts with compareTo.
                            field.set(this, BigDecimal.ZERO);
                        }
                    } catch (IllegalAccessException e) {
                        // ignore, should not happen
                    }
                }
            }
            // Moving to the superclass only after the current class's fields are done means
            // subclass fields are handled before inherited ones, though the order does not change
            // the outcome.
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Returns null on a new line until setOffre is called, because offre has no initializer and
     * the save callback ignores Strings.
     */
    public String getOffre() {
        return offre;
    }

    /**
     * Returns "" on a new line, otherwise whatever string was last set or copied, including null.
     */
    public String getDateDebut() {
        return dateDebut;
    }

    public String getDateFin() {
        return dateFin;
    }

    public String getDateEcheanceFacture() {
        return dateEcheanceFacture;
    }

    public String getDateFacture() {
        return dateFacture;
    }

    /**
     * Integer getters return null when unset, and saving never changes that; unboxing the result
     * into an int would throw NullPointerException.
     */
    public Integer getNumeroClient() {
        return numeroClient;
    }

    public Integer getNumeroPayeur() {
        return numeroPayeur;
    }

    public Integer getNumeroPolice() {
        return numeroPolice;
    }

    public String getExploitation() {
        return exploitation;
    }

    public Integer getNumSequence() {
        return numSequence;
    }

    public Integer getNbTotal() {
        return nbTotal;
    }

    /**
     * Returns exactly what was set, which may be longer than the one-character column definition
     * if the line has not yet been flushed.
     */
    public String getTypeFacture() {
        return typeFacture;
    }

    public Integer getNumeroFacture() {
        return numeroFacture;
    }

    public Integer getMesureEai() {
        return mesureEai;
    }

    /**
     * BigDecimal getters return the stored reference directly; before the first save they may
     * return null, and after an insert or update they return zero where null was held.
     */
    public BigDecimal getConsoEai() {
        return consoEai;
    }

    public BigDecimal getConsoAvantDepose() {
        return consoAvantDepose;
    }

    public BigDecimal getProductionAvantDepose() {
        return productionAvantDepose;
    }

    public String getDateDebutEaBase() {
        return dateDebutEaBase;
    }

    public String getDateFinEaBase() {
        return dateFinEaBase;
    }

    /**
     * Getters within a group return their own field only; asking for the Ht amount never
     * multiplies the qte and pu values or derives it from the Ttc amount.
     */
    public BigDecimal getQteEai() {
        return qteEai;
    }

    public BigDecimal getPuEai() {
        return puEai;
    }

    public BigDecimal getMontantEaiHt() {
        return montantEaiHt;
    }

    public BigDecimal getMontantEaiTtc() {
        return montantEaiTtc;
    }

    public BigDecimal getMontantPrimeRaccordementHt() {
        return montantPrimeRaccordementHt;
    }

    public BigDecimal getMontantPrimeRaccordementTtc() {
        return montantPrimeRaccordementTtc;
    }

    public BigDecimal getMontantPrimeTransfoHt() {
        return montantPrimeTransfoHt;
    }

    public BigDecimal getMontantPrimeTransfoTtc() {
        return montantPrimeTransfoTtc;
    }

    public String getDateDebutPrimeFixe() {
        return dateDebutPrimeFixe;
    }

    public String getDateFinPrimeFixe() {
        return dateFinPrimeFixe;
    }

    public BigDecimal getQtePrimeFixe() {
        return qtePrimeFixe;
    }

    public BigDecimal getPuPrimeFixe() {
        return puPrimeFixe;
    }

    public BigDecimal getMontantPrimeFixeHt() {
        return montantPrimeFixeHt;
    }

    public BigDecimal getMontantPrimeFixeTtc() {
        return montantPrimeFixeTtc;
    }

    public BigDecimal getQteTaxeCom() {
        return qteTaxeCom;
    }

    public BigDecimal getPuTaxeCom() {
        return puTaxeCom;
    }

    public BigDecimal getMontantTaxeComHt() {
        return montantTaxeComHt;
    }

    public BigDecimal getMontantTaxeComTtc() {
        return montantTaxeComTtc;
    }

    public String getDateDebutRedCpt() {
        return dateDebutRedCpt;
    }

    public String getDateFinRedCpt() {
        return dateFinRedCpt;
    }

    public BigDecimal getQteRedCpt() {
        return qteRedCpt;
    }

    public BigDecimal getPuRedCpt() {
        return puRedCpt;
    }

    public BigDecimal getMontantRedCptHt() {
        return montantRedCptHt;
    }

    public BigDecimal getMontantRedCptTtc() {
        return montantRedCptTtc;
    }

    public BigDecimal getQteRedCptEntCpt() {
        return qteRedCptEntCpt;
    }

    public BigDecimal getPuRedCptEntCpt() {
        return puRedCptEntCpt;
    }

    public BigDecimal getMontantRedCptEntCptHt() {
        return montantRedCptEntCptHt;
    }

    public BigDecimal getMontantRedCptEntCptTtc() {
        return montantRedCptEntCptTtc;
    }

    public BigDecimal getQteRedCptLocCpt() {
        return qteRedCptLocCpt;
    }

    public BigDecimal getPuRedCptLocCpt() {
        return puRedCptLocCpt;
    }

    public BigDecimal getMontantRedCptLocCptHt() {
        return montantRedCptLocCptHt;
    }

    public BigDecimal getMontantRedCptLocCptTtc() {
        return montantRedCptLocCptTtc;
    }

    /**
     * Each frais getter reads a single stored field; a charge that was never set reads null before
     * saving and zero after, so callers summing charges should treat null as zero on unsaved
     * lines.
     */
    public BigDecimal getQteFraisAbsenceRdv() {
        return qteFraisAbsenceRdv;
    }

    public BigDecimal getPuFraisAbsenceRdv() {
        return puFraisAbsenceRdv;
    }

    public BigDecimal getMontantFraisAbsenceRdvHt() {
        return montantFraisAbsenceRdvHt;
    }

    public BigDecimal getMontantFraisAbsenceRdvTtc() {
        return montantFraisAbsenceRdvTtc;
    }

    public BigDecimal getQteFraisBrisScelle() {
        return qteFraisBrisScelle;
    }

    public BigDecimal getPuFraisBrisScelle() {
        return puFraisBrisScelle;
    }

    public BigDecimal getMontantFraisBrisScelleHt() {
        return montantFraisBrisScelleHt;
    }

    public BigDecimal getMontantFraisBrisScelleTtc() {
        return montantFraisBrisScelleTtc;
    }

    public BigDecimal getQteFraisCoupureImpayes() {
        return qteFraisCoupureImpayes;
    }

    public BigDecimal getPuFraisCoupureImpayes() {
        return puFraisCoupureImpayes;
    }

    public BigDecimal getMontantFraisCoupureImpayesHt() {
        return montantFraisCoupureImpayesHt;
    }

    public BigDecimal getMontantFraisCoupureImpayesTtc() {
        return montantFraisCoupureImpayesTtc;
    }

    public BigDecimal getQteFraisCoupurePoteau() {
        return qteFraisCoupurePoteau;
    }

    public BigDecimal getPuFraisCoupurePoteau() {
        return puFraisCoupurePoteau;
    }

    public BigDecimal getMontantFraisCoupurePoteauHt() {
        return montantFraisCoupurePoteauHt;
    }

    public BigDecimal getMontantFraisCoupurePoteauTtc() {
        return montantFraisCoupurePoteauTtc;
    }

    public BigDecimal getQteFraisDepannageInjus() {
        return qteFraisDepannageInjus;
    }

    public BigDecimal getPuFraisDepannageInjus() {
        return puFraisDepannageInjus;
    }

    public BigDecimal getMontantFraisDepannageInjusHt() {
        return montantFraisDepannageInjusHt;
    }

    public BigDecimal getMontantFraisDepannageInjusTtc() {
        return montantFraisDepannageInjusTtc;
    }

    public BigDecimal getQteFraisDuplicata() {
        return qteFraisDuplicata;
    }

    public BigDecimal getPuFraisDuplicata() {
        return puFraisDuplicata;
    }

    public BigDecimal getMontantFraisDuplicataHt() {
        return montantFraisDuplicataHt;
    }

    public BigDecimal getMontantFraisDuplicataTtc() {
        return montantFraisDuplicataTtc;
    }

    public BigDecimal getQteFraisEntretienSolaire() {
        return qteFraisEntretienSolaire;
    }

    public BigDecimal getPuFraisEntretienSolaire() {
        return puFraisEntretienSolaire;
    }

    public BigDecimal getMontantFraisEntretienSolaireHt() {
        return montantFraisEntretienSolaireHt;
    }

    public BigDecimal getMontantFraisEntretienSolaireTtc() {
        return montantFraisEntretienSolaireTtc;
    }

    public BigDecimal getQteFraisEquipementSolaire() {
        return qteFraisEquipementSolaire;
    }

    public BigDecimal getPuFraisEquipementSolaire() {
        return puFraisEquipementSolaire;
    }

    public BigDecimal getMontantFraisEquipementSolaireHt() {
        return montantFraisEquipementSolaireHt;
    }

    public BigDecimal getMontantFraisEquipementSolaireTtc() {
        return montantFraisEquipementSolaireTtc;
    }

    public BigDecimal getQteFraisEtalonageCompteur() {
        return qteFraisEtalonageCompteur;
    }

    public BigDecimal getPuFraisEtalonageCompteur() {
        return puFraisEtalonageCompteur;
    }

    public BigDecimal getMontantFraisEtalonageCompteurHt() {
        return montantFraisEtalonageCompteurHt;
    }

    public BigDecimal getMontantFraisEtalonageCompteurTtc() {
        return montantFraisEtalonageCompteurTtc;
    }

    public BigDecimal getQteFraisInterventionDiverse() {
        return qteFraisInterventionDiverse;
    }

    public BigDecimal getPuFraisInterventionDiverse() {
        return puFraisInterventionDiverse;
    }

    public BigDecimal getMontantFraisInterventionDiverseHt() {
        return montantFraisInterventionDiverseHt;
    }

    public BigDecimal getMontantFraisInterventionDiverseTtc() {
        return montantFraisInterventionDiverseTtc;
    }

    public BigDecimal getQteFraisPenaliteFraude() {
        return qteFraisPenaliteFraude;
    }

    public BigDecimal getPuFraisPenaliteFraude() {
        return puFraisPenaliteFraude;
    }

    public BigDecimal getMontantFraisPenaliteFraudeHt() {
        return montantFraisPenaliteFraudeHt;
    }

    public BigDecimal getMontantFraisPenaliteFraudeTtc() {
        return montantFraisPenaliteFraudeTtc;
    }

    public BigDecimal getQteFraisPenaliteRetardPaiement() {
        return qteFraisPenaliteRetardPaiement;
    }

    public BigDecimal getPuFraisPenaliteRetardPaiement() {
        return puFraisPenaliteRetardPaiement;
    }

    public BigDecimal getMontantFraisPenaliteRetardPaiementHt() {
        return montantFraisPenaliteRetardPaiementHt;
    }

    public BigDecimal getMontantFraisPenaliteRetardPaiementTtc() {
        return montantFraisPenaliteRetardPaiementTtc;
    }

    public BigDecimal getQteFraisRelance() {
        return qteFraisRelance;
    }

    public BigDecimal getPuFraisRelance() {
        return puFraisRelance;
    }

    public BigDecimal getMontantFraisRelanceHt() {
        return montantFraisRelanceHt;
    }

    public BigDecimal getMontantFraisRelanceTtc() {
        return montantFraisRelanceTtc;
    }

    public BigDecimal getQteFraisReparationDegradation() {
        return qteFraisReparationDegradation;
    }

    public BigDecimal getPuFraisReparationDegradation() {
        return puFraisReparationDegradation;
    }

    public BigDecimal getMontantFraisReparationDegradationHt() {
        return montantFraisReparationDegradationHt;
    }

    public BigDecimal getMontantFraisReparationDegradationTtc() {
        return montantFraisReparationDegradationTtc;
    }

    public BigDecimal getQteFraisVolFourniture() {
        return qteFraisVolFourniture;
    }

    public BigDecimal getPuFraisVolFourniture() {
        return puFraisVolFourniture;
    }

    public BigDecimal getMontantFraisVolFournitureHt() {
        return montantFraisVolFournitureHt;
    }

    public BigDecimal getMontantFraisVolFournitureTtc() {
        return montantFraisVolFournitureTtc;
    }

    public BigDecimal getQteMiseServiceSolaire() {
        return qteMiseServiceSolaire;
    }

    public BigDecimal getPuMiseServiceSolaire() {
        return puMiseServiceSolaire;
    }

    public BigDecimal getMontantMiseServiceSolaireHt() {
        return montantMiseServiceSolaireHt;
    }

    public BigDecimal getMontantMiseServiceSolaireTtc() {
        return montantMiseServiceSolaireTtc;
    }

    /**
     * The remise amounts are returned as stored and are not applied to montantHt or montantTtc by
     * this class.
     */
    public BigDecimal getMontantRemiseHt() {
        return montantRemiseHt;
    }

    public BigDecimal getMontantRemiseTtc() {
        return montantRemiseTtc;
    }

    public BigDecimal getMontantTaxe3() {
        return montantTaxe3;
    }

    public BigDecimal getMontantTaxe6() {
        return montantTaxe6;
    }

    /**
     * Returns the stored base only; there is no matching montant field for suffix 0 to compare it
     * with.
     */
    public BigDecimal getBaseTaxe0() {
        return baseTaxe0;
    }

    public BigDecimal getBaseTaxe3() {
        return baseTaxe3;
    }

    public BigDecimal getBaseTaxe6() {
        return baseTaxe6;
    }

    /**
     * Totals are returned as last set, not recalculated, so after changing a charge through its
     * setter this still reports the old total until setMontantHt is called.
     */
    public BigDecimal getMontantHt() {
        return montantHt;
    }

    public BigDecimal getMontantTtc() {
        return montantTtc;
    }

    public BigDecimal getMontantTaxe() {
        return montantTaxe;
    }

    /**
     * Setters store the value as given, with no validation, trimming or copying; the pre-save
     * callback is the only code here that alters a value afterwards, and only for BigDecimal
     * nulls.
     */
    public void setOffre(String offre) {
        this.offre = offre;
    }

    /**
     * Passing null keeps null, because the empty-string default applies only at construction and
     * the callback ignores Strings.
     */
    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }

    public void setDateEcheanceFacture(String dateEcheanceFacture) {
        this.dateEcheanceFacture = dateEcheanceFacture;
    }

    public void setDateFacture(String dateFacture) {
        this.dateFacture = dateFacture;
    }

    /**
     * Accepts null, which is then saved as null; unlike the BigDecimal setters, there is no later
     * defaulting to zero.
     */
    public void setNumeroClient(Integer numeroClient) {
        this.numeroClient = numeroClient;
    }

    public void setNumeroPayeur(Integer numeroPayeur) {
        this.numeroPayeur = numeroPayeur;
    }

    public void setNumeroPolice(Integer numeroPolice) {
        this.numeroPolice = numeroPolice;
    }

    public void setExploitation(String exploitation) {
        this.exploitation = exploitation;
    }

    public void setNumSequence(Integer numSequence) {
        this.numSequence = numSequence;
    }

    public void setNbTotal(Integer nbTotal) {
        this.nbTotal = nbTotal;
    }

    /**
     * No length check is made here, so the one-character column limit is enforced, if at all, by
     * the database when the line is flushed.
     */
    public void setTypeFacture(String typeFacture) {
        this.typeFacture = typeFacture;
    }

    public void setNumeroFacture(Integer numeroFacture) {
        this.numeroFacture = numeroFacture;
    }

    public void setMesureEai(Integer mesureEai) {
        this.mesureEai = mesureEai;
    }

    /**
     * A null passed to any BigDecimal setter is accepted and written as zero on the next insert or
     * update, so once saved a null and an explicit zero cannot be told apart.
     */
    public void setConsoEai(BigDecimal consoEai) {
        this.consoEai = consoEai;
    }

    public void setConsoAvantDepose(BigDecimal consoAvantDepose) {
        this.consoAvantDepose = consoAvantDepose;
    }

    public void setProductionAvantDepose(BigDecimal productionAvantDepose) {
        this.productionAvantDepose = productionAvantDepose;
    }

    public void setDateDebutEaBase(String dateDebutEaBase) {
        this.dateDebutEaBase = dateDebutEaBase;
    }

    public void setDateFinEaBase(String dateFinEaBase) {
        this.dateFinEaBase = dateFinEaBase;
    }

    public void setQteEai(BigDecimal qteEai) {
        this.qteEai = qteEai;
    }

    public void setPuEai(BigDecimal puEai) {
        this.puEai = puEai;
    }

    /**
     * Setting one amount of a group leaves its sibling fields and the line totals untouched;
     * callers that change montantEaiHt must update montantEaiTtc and the totals themselves if they
     * need them to agree.
     */
    public void setMontantEaiHt(BigDecimal montantEaiHt) {
        this.montantEaiHt = montantEaiHt;
    }

    public void setMontantEaiTtc(BigDecimal montantEaiTtc) {
        this.montantEaiTtc = montantEaiTtc;
    }

    public void setMontantPrimeRaccordementHt(BigDecimal montantPrimeRaccordementHt) {
        this.montantPrimeRaccordementHt = montantPrimeRaccordementHt;
    }

    public void setMontantPrimeRaccordementTtc(BigDecimal montantPrimeRaccordementTtc) {
        this.montantPrimeRaccordementTtc = montantPrimeRaccordementTtc;
    }

    public void setMontantPrimeTransfoHt(BigDecimal montantPrimeTransfoHt) {
        this.montantPrimeTransfoHt = montantPrimeTransfoHt;
    }

    public void setMontantPrimeTransfoTtc(BigDecimal montantPrimeTransfoTtc) {
        this.montantPrimeTransfoTtc = montantPrimeTransfoTtc;
    }

    public void setDateDebutPrimeFixe(String dateDebutPrimeFixe) {
        this.dateDebutPrimeFixe = dateDebutPrimeFixe;
    }

    public void setDateFinPrimeFixe(String dateFinPrimeFixe) {
        this.dateFinPrimeFixe = dateFinPrimeFixe;
    }

    public void setQtePrimeFixe(BigDecimal qtePrimeFixe) {
        this.qtePrimeFixe = qtePrimeFixe;
    }

    public void setPuPrimeFixe(BigDecimal puPrimeFixe) {
        this.puPrimeFixe = puPrimeFixe;
    }

    public void setMontantPrimeFixeHt(BigDecimal montantPrimeFixeHt) {
        this.montantPrimeFixeHt = montantPrimeFixeHt;
    }

    public void setMontantPrimeFixeTtc(BigDecimal montantPrimeFixeTtc) {
        this.montantPrimeFixeTtc = montantPrimeFixeTtc;
    }

    public void setQteTaxeCom(BigDecimal qteTaxeCom) {
        this.qteTaxeCom = qteTaxeCom;
    }

    public void setPuTaxeCom(BigDecimal puTaxeCom) {
        this.puTaxeCom = puTaxeCom;
    }

    public void setMontantTaxeComHt(BigDecimal montantTaxeComHt) {
        this.montantTaxeComHt = montantTaxeComHt;
    }

    public void setMontantTaxeComTtc(BigDecimal montantTaxeComTtc) {
        this.montantTaxeComTtc = montantTaxeComTtc;
    }

    public void setDateDebutRedCpt(String dateDebutRedCpt) {
        this.dateDebutRedCpt = dateDebutRedCpt;
    }

    public void setDateFinRedCpt(String dateFinRedCpt) {
        this.dateFinRedCpt = dateFinRedCpt;
    }

    public void setQteRedCpt(BigDecimal qteRedCpt) {
        this.qteRedCpt = qteRedCpt;
    }

    public void setPuRedCpt(BigDecimal puRedCpt) {
        this.puRedCpt = puRedCpt;
    }

    public void setMontantRedCptHt(BigDecimal montantRedCptHt) {
        this.montantRedCptHt = montantRedCptHt;
    }

    public void setMontantRedCptTtc(BigDecimal montantRedCptTtc) {
        this.montantRedCptTtc = montantRedCptTtc;
    }

    public void setQteRedCptEntCpt(BigDecimal qteRedCptEntCpt) {
        this.qteRedCptEntCpt = qteRedCptEntCpt;
    }

    public void setPuRedCptEntCpt(BigDecimal puRedCptEntCpt) {
        this.puRedCptEntCpt = puRedCptEntCpt;
    }

    public void setMontantRedCptEntCptHt(BigDecimal montantRedCptEntCptHt) {
        this.montantRedCptEntCptHt = montantRedCptEntCptHt;
    }

    public void setMontantRedCptEntCptTtc(BigDecimal montantRedCptEntCptTtc) {
        this.montantRedCptEntCptTtc = montantRedCptEntCptTtc;
    }

    public void setQteRedCptLocCpt(BigDecimal qteRedCptLocCpt) {
        this.qteRedCptLocCpt = qteRedCptLocCpt;
    }

    public void setPuRedCptLocCpt(BigDecimal puRedCptLocCpt) {
        this.puRedCptLocCpt = puRedCptLocCpt;
    }

    public void setMontantRedCptLocCptHt(BigDecimal montantRedCptLocCptHt) {
        this.montantRedCptLocCptHt = montantRedCptLocCptHt;
    }

    public void setMontantRedCptLocCptTtc(BigDecimal montantRedCptLocCptTtc) {
        this.montantRedCptLocCptTtc = montantRedCptLocCptTtc;
    }

    /**
     * The frais setters all behave the same way: each writes one field and nothing else, so
     * setting qte and pu for a charge does not fill its Ht or Ttc amount.
     */
    public void setQteFraisAbsenceRdv(BigDecimal qteFraisAbsenceRdv) {
        this.qteFraisAbsenceRdv = qteFraisAbsenceRdv;
    }

    public void setPuFraisAbsenceRdv(BigDecimal puFraisAbsenceRdv) {
        this.puFraisAbsenceRdv = puFraisAbsenceRdv;
    }

    public void setMontantFraisAbsenceRdvHt(BigDecimal montantFraisAbsenceRdvHt) {
        this.montantFraisAbsenceRdvHt = montantFraisAbsenceRdvHt;
    }

    public void setMontantFraisAbsenceRdvTtc(BigDecimal montantFraisAbsenceRdvTtc) {
        this.montantFraisAbsenceRdvTtc = montantFraisAbsenceRdvTtc;
    }

    public void setQteFraisBrisScelle(BigDecimal qteFraisBrisScelle) {
        this.qteFraisBrisScelle = qteFraisBrisScelle;
    }

    public void setPuFraisBrisScelle(BigDecimal puFraisBrisScelle) {
        this.puFraisBrisScelle = puFraisBrisScelle;
    }

    public void setMontantFraisBrisScelleHt(BigDecimal montantFraisBrisScelleHt) {
        this.montantFraisBrisScelleHt = montantFraisBrisScelleHt;
    }

    public void setMontantFraisBrisScelleTtc(BigDecimal montantFraisBrisScelleTtc) {
        this.montantFraisBrisScelleTtc = montantFraisBrisScelleTtc;
    }

    public void setQteFraisCoupureImpayes(BigDecimal qteFraisCoupureImpayes) {
        this.qteFraisCoupureImpayes = qteFraisCoupureImpayes;
    }

    public void setPuFraisCoupureImpayes(BigDecimal puFraisCoupureImpayes) {
        this.puFraisCoupureImpayes = puFraisCoupureImpayes;
    }

    public void setMontantFraisCoupureImpayesHt(BigDecimal montantFraisCoupureImpayesHt) {
        this.montantFraisCoupureImpayesHt = montantFraisCoupureImpayesHt;
    }

    public void setMontantFraisCoupureImpayesTtc(BigDecimal montantFraisCoupureImpayesTtc) {
        this.montantFraisCoupureImpayesTtc = montantFraisCoupureImpayesTtc;
    }

    public void setQteFraisCoupurePoteau(BigDecimal qteFraisCoupurePoteau) {
        this.qteFraisCoupurePoteau = qteFraisCoupurePoteau;
    }

    public void setPuFraisCoupurePoteau(BigDecimal puFraisCoupurePoteau) {
        this.puFraisCoupurePoteau = puFraisCoupurePoteau;
    }

    public void setMontantFraisCoupurePoteauHt(BigDecimal montantFraisCoupurePoteauHt) {
        this.montantFraisCoupurePoteauHt = montantFraisCoupurePoteauHt;
    }

    public void setMontantFraisCoupurePoteauTtc(BigDecimal montantFraisCoupurePoteauTtc) {
        this.montantFraisCoupurePoteauTtc = montantFraisCoupurePoteauTtc;
    }

    public void setQteFraisDepannageInjus(BigDecimal qteFraisDepannageInjus) {
        this.qteFraisDepannageInjus = qteFraisDepannageInjus;
    }

    public void setPuFraisDepannageInjus(BigDecimal puFraisDepannageInjus) {
        this.puFraisDepannageInjus = puFraisDepannageInjus;
    }

    public void setMontantFraisDepannageInjusHt(BigDecimal montantFraisDepannageInjusHt) {
        this.montantFraisDepannageInjusHt = montantFraisDepannageInjusHt;
    }

    public void setMontantFraisDepannageInjusTtc(BigDecimal montantFraisDepannageInjusTtc) {
        this.montantFraisDepannageInjusTtc = montantFraisDepannageInjusTtc;
    }

    public void setQteFraisDuplicata(BigDecimal qteFraisDuplicata) {
        this.qteFraisDuplicata = qteFraisDuplicata;
    }

    public void setPuFraisDuplicata(BigDecimal puFraisDuplicata) {
        this.puFraisDuplicata = puFraisDuplicata;
    }

    public void setMontantFraisDuplicataHt(BigDecimal montantFraisDuplicataHt) {
        this.montantFraisDuplicataHt = montantFraisDuplicataHt;
    }

    public void setMontantFraisDuplicataTtc(BigDecimal montantFraisDuplicataTtc) {
        this.montantFraisDuplicataTtc = montantFraisDuplicataTtc;
    }

    public void setQteFraisEntretienSolaire(BigDecimal qteFraisEntretienSolaire) {
        this.qteFraisEntretienSolaire = qteFraisEntretienSolaire;
    }

    public void setPuFraisEntretienSolaire(BigDecimal puFraisEntretienSolaire) {
        this.puFraisEntretienSolaire = puFraisEntretienSolaire;
    }

    public void setMontantFraisEntretienSolaireHt(BigDecimal montantFraisEntretienSolaireHt) {
        this.montantFraisEntretienSolaireHt = montantFraisEntretienSolaireHt;
    }

    public void setMontantFraisEntretienSolaireTtc(BigDecimal montantFraisEntretienSolaireTtc) {
        this.montantFraisEntretienSolaireTtc = montantFraisEntretienSolaireTtc;
    }

    public void setQteFraisEquipementSolaire(BigDecimal qteFraisEquipementSolaire) {
        this.qteFraisEquipementSolaire = qteFraisEquipementSolaire;
    }

    public void setPuFraisEquipementSolaire(BigDecimal puFraisEquipementSolaire) {
        this.puFraisEquipementSolaire = puFraisEquipementSolaire;
    }

    public void setMontantFraisEquipementSolaireHt(BigDecimal montantFraisEquipementSolaireHt) {
        this.montantFraisEquipementSolaireHt = montantFraisEquipementSolaireHt;
    }

    public void setMontantFraisEquipementSolaireTtc(BigDecimal montantFraisEquipementSolaireTtc) {
        this.montantFraisEquipementSolaireTtc = montantFraisEquipementSolaireTtc;
    }

    public void setQteFraisEtalonageCompteur(BigDecimal qteFraisEtalonageCompteur) {
        this.qteFraisEtalonageCompteur = qteFraisEtalonageCompteur;
    }

    public void setPuFraisEtalonageCompteur(BigDecimal puFraisEtalonageCompteur) {
        this.puFraisEtalonageCompteur = puFraisEtalonageCompteur;
    }

    public void setMontantFraisEtalonageCompteurHt(BigDecimal montantFraisEtalonageCompteurHt) {
        this.montantFraisEtalonageCompteurHt = montantFraisEtalonageCompteurHt;
    }

    public void setMontantFraisEtalonageCompteurTtc(BigDecimal montantFraisEtalonageCompteurTtc) {
        this.montantFraisEtalonageCompteurTtc = montantFraisEtalonageCompteurTtc;
    }

    public void setQteFraisInterventionDiverse(BigDecimal qteFraisInterventionDiverse) {
        this.qteFraisInterventionDiverse = qteFraisInterventionDiverse;
    }

    public void setPuFraisInterventionDiverse(BigDecimal puFraisInterventionDiverse) {
        this.puFraisInterventionDiverse = puFraisInterventionDiverse;
    }

    public void setMontantFraisInterventionDiverseHt(BigDecimal montantFraisInterventionDiverseHt) {
        this.montantFraisInterventionDiverseHt = montantFraisInterventionDiverseHt;
    }

    public void setMontantFraisInterventionDiverseTtc(BigDecimal montantFraisInterventionDiverseTtc) {
        this.montantFraisInterventionDiverseTtc = montantFraisInterventionDiverseTtc;
    }

    public void setQteFraisPenaliteFraude(BigDecimal qteFraisPenaliteFraude) {
        this.qteFraisPenaliteFraude = qteFraisPenaliteFraude;
    }

    public void setPuFraisPenaliteFraude(BigDecimal puFraisPenaliteFraude) {
        this.puFraisPenaliteFraude = puFraisPenaliteFraude;
    }

    public void setMontantFraisPenaliteFraudeHt(BigDecimal montantFraisPenaliteFraudeHt) {
        this.montantFraisPenaliteFraudeHt = montantFraisPenaliteFraudeHt;
    }

    public void setMontantFraisPenaliteFraudeTtc(BigDecimal montantFraisPenaliteFraudeTtc) {
        this.montantFraisPenaliteFraudeTtc = montantFraisPenaliteFraudeTtc;
    }

    public void setQteFraisPenaliteRetardPaiement(BigDecimal qteFraisPenaliteRetardPaiement) {
        this.qteFraisPenaliteRetardPaiement = qteFraisPenaliteRetardPaiement;
    }

    public void setPuFraisPenaliteRetardPaiement(BigDecimal puFraisPenaliteRetardPaiement) {
        this.puFraisPenaliteRetardPaiement = puFraisPenaliteRetardPaiement;
    }

    public void setMontantFraisPenaliteRetardPaiementHt(BigDecimal montantFraisPenaliteRetardPaiementHt) {
        this.montantFraisPenaliteRetardPaiementHt = montantFraisPenaliteRetardPaiementHt;
    }

    public void setMontantFraisPenaliteRetardPaiementTtc(BigDecimal montantFraisPenaliteRetardPaiementTtc) {
        this.montantFraisPenaliteRetardPaiementTtc = montantFraisPenaliteRetardPaiementTtc;
    }

    public void setQteFraisRelance(BigDecimal qteFraisRelance) {
        this.qteFraisRelance = qteFraisRelance;
    }

    public void setPuFraisRelance(BigDecimal puFraisRelance) {
        this.puFraisRelance = puFraisRelance;
    }

    public void setMontantFraisRelanceHt(BigDecimal montantFraisRelanceHt) {
        this.montantFraisRelanceHt = montantFraisRelanceHt;
    }

    public void setMontantFraisRelanceTtc(BigDecimal montantFraisRelanceTtc) {
        this.montantFraisRelanceTtc = montantFraisRelanceTtc;
    }

    public void setQteFraisReparationDegradation(BigDecimal qteFraisReparationDegradation) {
        this.qteFraisReparationDegradation = qteFraisReparationDegradation;
    }

    public void setPuFraisReparationDegradation(BigDecimal puFraisReparationDegradation) {
        this.puFraisReparationDegradation = puFraisReparationDegradation;
    }

    public void setMontantFraisReparationDegradationHt(BigDecimal montantFraisReparationDegradationHt) {
        this.montantFraisReparationDegradationHt = montantFraisReparationDegradationHt;
    }

    public void setMontantFraisReparationDegradationTtc(BigDecimal montantFraisReparationDegradationTtc) {
        this.montantFraisReparationDegradationTtc = montantFraisReparationDegradationTtc;
    }

    public void setQteFraisVolFourniture(BigDecimal qteFraisVolFourniture) {
        this.qteFraisVolFourniture = qteFraisVolFourniture;
    }

    public void setPuFraisVolFourniture(BigDecimal puFraisVolFourniture) {
        this.puFraisVolFourniture = puFraisVolFourniture;
    }

    public void setMontantFraisVolFournitureHt(BigDecimal montantFraisVolFournitureHt) {
        this.montantFraisVolFournitureHt = montantFraisVolFournitureHt;
    }

    public void setMontantFraisVolFournitureTtc(BigDecimal montantFraisVolFournitureTtc) {
        this.montantFraisVolFournitureTtc = montantFraisVolFournitureTtc;
    }

    public void setQteMiseServiceSolaire(BigDecimal qteMiseServiceSolaire) {
        this.qteMiseServiceSolaire = qteMiseServiceSolaire;
    }

    public void setPuMiseServiceSolaire(BigDecimal puMiseServiceSolaire) {
        this.puMiseServiceSolaire = puMiseServiceSolaire;
    }

    public void setMontantMiseServiceSolaireHt(BigDecimal montantMiseServiceSolaireHt) {
        this.montantMiseServiceSolaireHt = montantMiseServiceSolaireHt;
    }

    public void setMontantMiseServiceSolaireTtc(BigDecimal montantMiseServiceSolaireTtc) {
        this.montantMiseServiceSolaireTtc = montantMiseServiceSolaireTtc;
    }

    /**
     * Setting the remise does not reduce montantHt or montantTtc; both must be updated separately
     * if they are meant to reflect it.
     */
    public void setMontantRemiseHt(BigDecimal montantRemiseHt) {
        this.montantRemiseHt = montantRemiseHt;
    }

    public void setMontantRemiseTtc(BigDecimal montantRemiseTtc) {
        this.montantRemiseTtc = montantRemiseTtc;
    }

    /**
     * Taxe amounts and bases are set independently; nothing here derives montantTaxe3 from
     * baseTaxe3 or adds the taxe amounts into montantTaxe.
     */
    public void setMontantTaxe3(BigDecimal montantTaxe3) {
        this.montantTaxe3 = montantTaxe3;
    }

    public void setMontantTaxe6(BigDecimal montantTaxe6) {
        this.montantTaxe6 = montantTaxe6;
    }

    public void setBaseTaxe0(BigDecimal baseTaxe0) {
        this.baseTaxe0 = baseTaxe0;
    }

    public void setBaseTaxe3(BigDecimal baseTaxe3) {
        this.baseTaxe3 = baseTaxe3;
    }

    public void setBaseTaxe6(BigDecimal baseTaxe6) {
        this.baseTaxe6 = baseTaxe6;
    }

    /**
     * Totals are stored as given and never checked against the sum of the charge amounts above.
     */
    public void setMontantHt(BigDecimal montantHt) {
        this.montantHt = montantHt;
    }

    public void setMontantTtc(BigDecimal montantTtc) {
        this.montantTtc = montantTtc;
    }

    public void setMontantTaxe(BigDecimal montantTaxe) {
        this.montantTaxe = montantTaxe;
    }

    /**
     * Runs through the implicit super call of each subclass's no-argument constructor, which JPA
     * needs to instantiate loaded rows; the field initializers are the only defaults, so date and
     * text columns start as "", offre and every number start as null.
     */
    public FactuLine() {
    }

}
