/*
 * JPA entity for one invoice line stored in table ct_factu_hta, adding meter readings, consumption
 * figures and per-charge quantities, unit prices and amounts to the inherited FactuLine state.
 * Lombok generates the accessors, the no-argument constructor and equality. The class itself
 * computes nothing, so every value is stored exactly as a setter or the copy constructor supplies
 * it.
 */
package org.cyberix.model.factu;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Because equals and hashCode use callSuper = false, two lines are equal whenever every field
 * declared here matches, even if their inherited FactuLine fields differ.
 */
@Entity
@Table(name = "ct_factu_hta")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class FactuLineHta extends FactuLine {
    
    /**
     * Copy constructor that runs super(src) and then assigns every field declared below. All these
     * fields are String, Integer or BigDecimal, which are immutable, so sharing references is
     * enough: a later setter call on either object does not change the other. Any new field added
     * to this class must also be copied here, or copies will silently leave it at its default.
     */
    public FactuLineHta(FactuLineHta src) {
    	super(src);
    	this.coeffLecture=src.coeffLecture;
    	this.puissanceSouscrite=src.puissanceSouscrite;
    	this.mesureEa=src.mesureEa;
    	this.mesureEr=src.mesureEr;
    	this.mesurePuissanceAtteinte=src.mesurePuissanceAtteinte;
    	this.consoEa=src.consoEa;
    	this.consoEr=src.consoEr;
    	this.consoEaSansPertes=src.consoEaSansPertes;
    	this.consoPmaxKva=src.consoPmaxKva;
    	this.consoPmaxKw=src.consoPmaxKw;
    	this.consoCosphi=src.consoCosphi;
    	this.qteEa=src.qteEa;
    	this.puEa=src.puEa;
    	this.montantEaHt=src.montantEaHt;
    	this.montantEaTtc=src.montantEaTtc;
    	this.qteMino=src.qteMino;
    	this.puMino=src.puMino;
    	this.montantMinoHt=src.montantMinoHt;
    	this.montantMinoTtc=src.montantMinoTtc;
    	this.qteMajo=src.qteMajo;
    	this.puMajo=src.puMajo;
    	this.montantMajoHt=src.montantMajoHt;
    	this.montantMajoTtc=src.montantMajoTtc;
    	this.qtePrimeRaccordement= src.qtePrimeRaccordement;
    	this.puPrimeRaccordement= src.puPrimeRaccordement;
    	this.qtePrimeTransfo=src.qtePrimeTransfo;
    	this.puPrimeTransfo=src.puPrimeTransfo;
    	this.qtePenalitePuissance=src.qtePenalitePuissance;
    	this.puPenalitePuissance=src.puPenalitePuissance;
    	this.montantPenalitePuissanceHt=src.montantPenalitePuissanceHt;
    	this.montantPenalitePuissanceTtc=src.montantPenalitePuissanceTtc;		
    	this.montantRemiseEa = src.montantRemiseEa;
    	this.montantRemiseTaxeCom = src.montantRemiseTaxeCom;
    	this.montantRemisePrimeFixe = src.montantRemisePrimeFixe;
    	this.montantRemisePenPui = src.montantRemisePenPui;
    	this.montantRemiseMino = src.montantRemiseMino;
    	this.montantRemiseMajo = src.montantRemiseMajo;
    }
    /**
     * Only these two String fields have an initializer, so a no-argument instance starts with ""
     * here but null in every numeric field. In the copy constructor the initializer runs first and
     * is then overwritten by src's value, which may be null.
     */
    @Column(name="coeff_lecture")
	private String coeffLecture="";
    
    @Column(name="puissance_souscrite")
	private String puissanceSouscrite="";

    /**
     * Raw readings are held as nullable Integer, unlike the BigDecimal consumption figures below.
     */
    @Column(name = "mesure_ea")
    private Integer mesureEa;

    @Column(name = "mesure_er")
    private Integer mesureEr;

    @Column(name = "mesure_puissance_atteinte")
    private Integer mesurePuissanceAtteinte;

    @Column(name = "conso_ea")
    private BigDecimal consoEa;

    @Column(name = "conso_er")
    private BigDecimal consoEr;

    @Column(name = "conso_ea_sans_pertes")
    private BigDecimal consoEaSansPertes;

    @Column(name = "conso_pmax_kva")
    private BigDecimal consoPmaxKva;

    @Column(name = "conso_pmax_kw")
    private BigDecimal consoPmaxKw;

    @Column(name = "conso_cosphi")
    private BigDecimal consoCosphi;

    /**
     * Each charge follows the pattern of qte, pu, then HT and TTC montant. No code here derives
     * the montant from qte times pu, so callers must keep these values consistent.
     */
    @Column(name = "qte_ea")
    private BigDecimal qteEa;

    @Column(name = "pu_ea")
    private BigDecimal puEa;

    @Column(name = "montant_ea_ht")
    private BigDecimal montantEaHt;

    @Column(name = "montant_ea_ttc")
    private BigDecimal montantEaTtc;

    @Column(name = "qte_mino")
    private BigDecimal qteMino;

    @Column(name = "pu_mino")
    private BigDecimal puMino;

    @Column(name = "montant_mino_ht")
    private BigDecimal montantMinoHt;

    @Column(name = "montant_mino_ttc")
    private BigDecimal montantMinoTtc;

    @Column(name = "qte_majo")
    private BigDecimal qteMajo;

    @Column(name = "pu_majo")
    private BigDecimal puMajo;

    @Column(name = "montant_majo_ht")
    private BigDecimal montantMajoHt;

    @Column(name = "montant_majo_ttc")
    private BigDecimal montantMajoTtc;

    /**
     * The two prime charges have only qte and pu columns, with no stored HT or TTC montant.
     */
    @Column(name = "qte_prime_raccordement")
    private BigDecimal qtePrimeRaccordement;

    @Column(name = "pu_prime_raccordement")
    private BigDecimal puPrimeRaccordement;

    @Column(name = "qte_prime_transfo")
    private BigDecimal qtePrimeTransfo;

    @Column(name = "pu_prime_transfo")
    private BigDecimal puPrimeTransfo;

    @Column(name = "qte_penalite_puissance")
    private BigDecimal qtePenalitePuissance;

    @Column(name = "pu_penalite_puissance")
    private BigDecimal puPenalitePuissance;

    @Column(name = "montant_penalite_puissance_ht")
    private BigDecimal montantPenalitePuissanceHt;

    @Column(name = "montant_penalite_puissance_ttc")
    private BigDecimal montantPenalitePuissanceTtc;
    
    /**
     * One remise amount is stored per charge group, including a taxe com group that has no other
     * columns in this class.
     */
    @Column(name = "montant_remise_ea")
    private BigDecimal montantRemiseEa;

    @Column(name = "montant_remise_taxe_com")
    private BigDecimal montantRemiseTaxeCom;

    @Column(name = "montant_remise_prime_fixe")
    private BigDecimal montantRemisePrimeFixe;

    @Column(name = "montant_remise_pen_pui")
    private BigDecimal montantRemisePenPui;

    @Column(name = "montant_remise_mino")
    private BigDecimal montantRemiseMino;

    @Column(name = "montant_remise_majo")
    private BigDecimal montantRemiseMajo;

}
