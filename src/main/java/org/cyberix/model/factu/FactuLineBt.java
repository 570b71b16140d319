/*
 * Maps one row of table ct_factu_bt as a JPA entity that adds its own columns to those held by
 * FactuLine. Values arrive through the Lombok setters, or through the copy constructor, which runs
 * the parent copy first and then takes over each column declared here. equals and hashCode read
 * the same ordered array from equalityValues, so they always agree with each other. canEqual lets
 * a subclass narrow equality without breaking symmetry.
 */
package org.cyberix.model.factu;

import java.math.BigDecimal;
import java.util.Arrays;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Every field below is a column of ct_factu_bt, and the rest of the row comes from the FactuLine
 * mapping. The String columns start as the empty string, while the Integer and BigDecimal columns
 * start as null, so a fresh instance holds a mix of "" and null until it is filled.
 */
@Entity
@Table(name = "ct_factu_bt")
public class FactuLineBt extends FactuLine {

	/**
	 * The JPA provider needs a no-argument constructor to build instances when it loads rows, so
	 * keep this one even if nothing else calls it.
	 */
	public FactuLineBt() {

	}

	/**
	 * Builds a detached duplicate of src. Sharing references is enough here because every column
	 * is a String, Integer or BigDecimal, and all three are immutable. A setter on the copy
	 * therefore never changes src. Any column added to this class must also be added here, or the
	 * copy silently keeps the field default (null or "").
	 */
	public FactuLineBt(FactuLineBt src) {
		// The parent constructor has to run first and must copy its own state, because none of the
		// FactuLine fields are assigned in this constructor.
		super(src);
		// mesureNature and the date strings may be null here if src had them set to null, because
		// copying replaces the "" initialiser.
		this.mesureNature = src.mesureNature;
		this.mesureEaBase = src.mesureEaBase;
		this.mesureEaHp = src.mesureEaHp;
		this.mesureEaHc = src.mesureEaHc;
		this.mesureEaJour = src.mesureEaJour;
		this.mesureEaNuit = src.mesureEaNuit;
		this.consoEaBase = src.consoEaBase;
		this.consoEaHp = src.consoEaHp;
		this.consoEaHc = src.consoEaHc;
		this.consoEaJour = src.consoEaJour;
		this.consoEaNuit = src.consoEaNuit;
		this.qteEaBase = src.qteEaBase;
		this.puEaBase = src.puEaBase;
		this.montantEaBaseHt = src.montantEaBaseHt;
		this.montantEaBaseTtc = src.montantEaBaseTtc;
		this.montantEaBaseAvantRistourne = src.montantEaBaseAvantRistourne;
		this.qteEaBaseAvantRistourne = src.qteEaBaseAvantRistourne;
		this.montantRemiseEaBase = src.montantRemiseEaBase;
		this.dateDebutEaHp = src.dateDebutEaHp;
		this.dateFinEaHp = src.dateFinEaHp;
		this.qteEaHp = src.qteEaHp;
		this.puEaHp = src.puEaHp;
		this.montantEaHpHt = src.montantEaHpHt;
		this.montantEaHpTtc = src.montantEaHpTtc;
		this.dateDebutEaHc = src.dateDebutEaHc;
		this.dateFinEaHc = src.dateFinEaHc;
		this.qteEaHc = src.qteEaHc;
		this.puEaHc = src.puEaHc;
		this.montantEaHcHt = src.montantEaHcHt;
		this.montantEaHcTtc = src.montantEaHcTtc;
		this.dateDebutEaJour = src.dateDebutEaJour;
		this.dateFinEaJour = src.dateFinEaJour;
		this.qteEaJour = src.qteEaJour;
		this.puEaJour = src.puEaJour;
		this.montantEaJourHt = src.montantEaJourHt;
		this.montantEaJourTtc = src.montantEaJourTtc;
		this.dateDebutEaNuit = src.dateDebutEaNuit;
		this.dateFinEaNuit = src.dateFinEaNuit;
		this.qteEaNuit = src.qteEaNuit;
		this.puEaNuit = src.puEaNuit;
		this.montantEaNuitHt = src.montantEaNuitHt;
		this.montantEaNuitTtc = src.montantEaNuitTtc;
		this.montantDeductionAnterieure1Ht = src.montantDeductionAnterieure1Ht;
		this.montantDeductionAnterieure1Ttc = src.montantDeductionAnterieure1Ttc;
		this.montantDeductionAnterieure2Ht = src.montantDeductionAnterieure2Ht;
		this.montantDeductionAnterieure2Ttc = src.montantDeductionAnterieure2Ttc;
		this.qteSubventionDpass = src.qteSubventionDpass;
		this.puSubventionDpass = src.puSubventionDpass;
		this.montantSubventionDpassHt = src.montantSubventionDpassHt;
		this.montantSubventionDpassTtc = src.montantSubventionDpassTtc;
		this.qteSubventionCcas = src.qteSubventionCcas;
		this.puSubventionCcas = src.puSubventionCcas;
		this.montantSubventionCcasHt = src.montantSubventionCcasHt;
		this.montantSubventionCcasTtc = src.montantSubventionCcasTtc;
		this.qteSubventionCharteEec = src.qteSubventionCharteEec;
		this.puSubventionCharteEec = src.puSubventionCharteEec;
		this.montantSubventionCharteEecHt = src.montantSubventionCharteEecHt;
		this.montantSubventionCharteEecTtc = src.montantSubventionCharteEecTtc;
		this.qteAssistanceDepannageAd1 = src.qteAssistanceDepannageAd1;
		this.puAssistanceDepannageAd1 = src.puAssistanceDepannageAd1;
		this.montantAssistanceDepannageAd1Ht = src.montantAssistanceDepannageAd1Ht;
		this.montantAssistanceDepannageAd1Ttc = src.montantAssistanceDepannageAd1Ttc;
		this.qteAssistanceDepannageAd2 = src.qteAssistanceDepannageAd2;
		this.puAssistanceDepannageAd2 = src.puAssistanceDepannageAd2;
		this.montantAssistanceDepannageAd2Ht = src.montantAssistanceDepannageAd2Ht;
		this.montantAssistanceDepannageAd2Ttc = src.montantAssistanceDepannageAd2Ttc;
		this.qteAssistanceDepannageAd3 = src.qteAssistanceDepannageAd3;
		this.puAssistanceDepannageAd3 = src.puAssistanceDepannageAd3;
		this.montantAssistanceDepannageAd3Ht = src.montantAssistanceDepannageAd3Ht;
		this.montantAssistanceDepannageAd3Ttc = src.montantAssistanceDepannageAd3Ttc;
		this.qteAssistanceDepannageAd4 = src.qteAssistanceDepannageAd4;
		this.puAssistanceDepannageAd4 = src.puAssistanceDepannageAd4;
		this.montantAssistanceDepannageAd4Ht = src.montantAssistanceDepannageAd4Ht;
		this.montantAssistanceDepannageAd4Ttc = src.montantAssistanceDepannageAd4Ttc;
		this.montantRemisePrimeFixe = src.montantRemisePrimeFixe;
		this.montantRemiseRedCpt = src.montantRemiseRedCpt;
		this.montantRemiseTaxeCom = src.montantRemiseTaxeCom;
		this.montantTaxeComDeducHt = src.montantTaxeComDeducHt;
	}

	/**
	 * The column is limited to one character, so a longer value set through the setter is only
	 * rejected or truncated by the database when the row is written.
	 */
	@Column(name = "mesure_nature", length = 1)
	@Getter
	@Setter
	private String mesureNature = "";

	/**
	 * The mesure columns are whole numbers held in Integer. The conso, qte, pu and montant columns
	 * are BigDecimal, so they keep their decimal scale exactly as loaded or set.
	 */
	@Getter
	@Setter
	@Column(name = "mesure_ea_base")
	private Integer mesureEaBase;

	@Getter
	@Setter
	@Column(name = "mesure_ea_hp")
	private Integer mesureEaHp;

	@Getter
	@Setter
	@Column(name = "mesure_ea_hc")
	private Integer mesureEaHc;

	@Getter
	@Setter
	@Column(name = "mesure_ea_jour")
	private Integer mesureEaJour;

	@Getter
	@Setter
	@Column(name = "mesure_ea_nuit")
	private Integer mesureEaNuit;

	@Getter
	@Setter
	@Column(name = "conso_ea_base")
	private BigDecimal consoEaBase;

	@Getter
	@Setter
	@Column(name = "conso_ea_hp")
	private BigDecimal consoEaHp;

	@Getter
	@Setter
	@Column(name = "conso_ea_hc")
	private BigDecimal consoEaHc;

	@Getter
	@Setter
	@Column(name = "conso_ea_jour")
	private BigDecimal consoEaJour;

	@Getter
	@Setter
	@Column(name = "conso_ea_nuit")
	private BigDecimal consoEaNuit;

	/**
	 * The base group has quantity, unit price and HT/TTC amounts, and the base group alone also
	 * stores values before ristourne and a remise amount. The hp, hc, jour and nuit groups below
	 * add a pair of date strings instead.
	 */
	@Getter
	@Setter
	@Column(name = "qte_ea_base")
	private BigDecimal qteEaBase;

	@Getter
	@Setter
	@Column(name = "pu_ea_base")
	private BigDecimal puEaBase;

	@Getter
	@Setter
	@Column(name = "montant_ea_base_ht")
	private BigDecimal montantEaBaseHt;

	@Getter
	@Setter
	@Column(name = "montant_ea_base_ttc")
	private BigDecimal montantEaBaseTtc;

	@Getter
	@Setter
	@Column(name = "montant_ea_base_avant_ristourne")
	private BigDecimal montantEaBaseAvantRistourne;

	@Getter
	@Setter
	@Column(name = "qte_ea_base_avant_ristourne")
	private BigDecimal qteEaBaseAvantRistourne;

	@Getter
	@Setter
	@Column(name = "montant_remise_ea_base")
	private BigDecimal montantRemiseEaBase;

	/**
	 * The dates are kept as plain strings with no format enforced in this class, so they compare
	 * as text in equals.
	 */
	@Getter
	@Setter
	@Column(name = "date_debut_ea_hp")
	private String dateDebutEaHp = "";

	@Getter
	@Setter
	@Column(name = "date_fin_ea_hp")
	private String dateFinEaHp = "";

	@Getter
	@Setter
	@Column(name = "qte_ea_hp")
	private BigDecimal qteEaHp;

	@Getter
	@Setter
	@Column(name = "pu_ea_hp")
	private BigDecimal puEaHp;

	@Getter
	@Setter
	@Column(name = "montant_ea_hp_ht")
	private BigDecimal montantEaHpHt;

	@Getter
	@Setter
	@Column(name = "montant_ea_hp_ttc")
	private BigDecimal montantEaHpTtc;

	@Getter
	@Setter
	@Column(name = "date_debut_ea_hc")
	private String dateDebutEaHc = "";

	@Getter
	@Setter
	@Column(name = "date_fin_ea_hc")
	private String dateFinEaHc = "";

	@Getter
	@Setter
	@Column(name = "qte_ea_hc")
	private BigDecimal qteEaHc;

	@Getter
	@Setter
	@Column(name = "pu_ea_hc")
	private BigDecimal puEaHc;

	@Getter
	@Setter
	@Column(name = "montant_ea_hc_ht")
	private BigDecimal montantEaHcHt;

	@Getter
	@Setter
	@Column(name = "montant_ea_hc_ttc")
	private BigDecimal montantEaHcTtc;

	@Getter
	@Setter
	@Column(name = "date_debut_ea_jour")
	private String dateDebutEaJour = "";

	@Getter
	@Setter
	@Column(name = "date_fin_ea_jour")
	private String dateFinEaJour = "";

	@Getter
	@Setter
	@Column(name = "qte_ea_jour")
	private BigDecimal qteEaJour;

	@Getter
	@Setter
	@Column(name = "pu_ea_jour")
	private BigDecimal puEaJour;

	@Getter
	@Setter
	@Column(name = "montant_ea_jour_ht")
	private BigDecimal montantEaJourHt;

	@Getter
	@Setter
	@Column(name = "montant_ea_jour_ttc")
	private BigDecimal montantEaJourTtc;

	@Getter
	@Setter
	@Column(name = "date_debut_ea_nuit")
	private String dateDebutEaNuit = "";

	@Getter
	@Setter
	@Column(name = "date_fin_ea_nuit")
	private String dateFinEaNuit = "";

	@Getter
	@Setter
	@Column(name = "qte_ea_nuit")
	private BigDecimal qteEaNuit;

	@Getter
	@Setter
	@Column(name = "pu_ea_nuit")
	private BigDecimal puEaNuit;

	@Getter
	@Setter
	@Column(name = "montant_ea_nuit_ht")
	private BigDecimal montantEaNuitHt;

	@Getter
	@Setter
	@Column(name = "montant_ea_nuit_ttc")
	private BigDecimal montantEaNuitTtc;

	/**
	 * The two anterieure deductions are stored as separate HT and TTC pairs. No code here derives
	 * one value from the other, so each must be set explicitly.
	 */
	@Getter
	@Setter
	@Column(name = "montant_deduction_anterieure1_ht")
	private BigDecimal montantDeductionAnterieure1Ht;

	@Getter
	@Setter
	@Column(name = "montant_deduction_anterieure1_ttc")
	private BigDecimal montantDeductionAnterieure1Ttc;

	@Getter
	@Setter
	@Column(name = "montant_deduction_anterieure2_ht")
	private BigDecimal montantDeductionAnterieure2Ht;

	@Getter
	@Setter
	@Column(name = "montant_deduction_anterieure2_ttc")
	private BigDecimal montantDeductionAnterieure2Ttc;

	/**
	 * Each subvention and assistance group repeats the same four columns: qte, pu, montant HT and
	 * montant TTC. The groups are independent, and none is computed from another here.
	 */
	@Getter
	@Setter
	@Column(name = "qte_subvention_dpass")
	private BigDecimal qteSubventionDpass;

	@Getter
	@Setter
	@Column(name = "pu_subvention_dpass")
	private BigDecimal puSubventionDpass;

	@Getter
	@Setter
	@Column(name = "montant_subvention_dpass_ht")
	private BigDecimal montantSubventionDpassHt;

	@Getter
	@Setter
	@Column(name = "montant_subvention_dpass_ttc")
	private BigDecimal montantSubventionDpassTtc;

	@Getter
	@Setter
	@Column(name = "qte_subvention_ccas")
	private BigDecimal qteSubventionCcas;

	@Getter
	@Setter
	@Column(name = "pu_subvention_ccas")
	private BigDecimal puSubventionCcas;

	@Getter
	@Setter
	@Column(name = "montant_subvention_ccas_ht")
	private BigDecimal montantSubventionCcasHt;

	@Getter
	@Setter
	@Column(name = "montant_subvention_ccas_ttc")
	private BigDecimal montantSubventionCcasTtc;

	@Getter
	@Setter
	@Column(name = "qte_subvention_charte_eec")
	private BigDecimal qteSubventionCharteEec;

	@Getter
	@Setter
	@Column(name = "pu_subvention_charte_eec")
	private BigDecimal puSubventionCharteEec;

	@Getter
	@Setter
	@Column(name = "montant_subvention_charte_eec_ht")
	private BigDecimal montantSubventionCharteEecHt;

	@Getter
	@Setter
	@Column(name = "montant_subvention_charte_eec_ttc")
	private BigDecimal montantSubventionCharteEecTtc;

	@Getter
	@Setter
	@Column(name = "qte_assistance_depannage_ad1")
	private BigDecimal qteAssistanceDepannageAd1;

	@Getter
	@Setter
	@Column(name = "pu_assistance_depannage_ad1")
	private BigDecimal puAssistanceDepannageAd1;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad1_ht")
	private BigDecimal montantAssistanceDepannageAd1Ht;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad1_ttc")
	private BigDecimal montantAssistanceDepannageAd1Ttc;

	@Getter
	@Setter
	@Column(name = "qte_assistance_depannage_ad2")
	private BigDecimal qteAssistanceDepannageAd2;

	@Getter
	@Setter
	@Column(name = "pu_assistance_depannage_ad2")
	private BigDecimal puAssistanceDepannageAd2;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad2_ht")
	private BigDecimal montantAssistanceDepannageAd2Ht;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad2_ttc")
	private BigDecimal montantAssistanceDepannageAd2Ttc;

	@Getter
	@Setter
	@Column(name = "qte_assistance_depannage_ad3")
	private BigDecimal qteAssistanceDepannageAd3;

	@Getter
	@Setter
	@Column(name = "pu_assistance_depannage_ad3")
	private BigDecimal puAssistanceDepannageAd3;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad3_ht")
	private BigDecimal montantAssistanceDepannageAd3Ht;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad3_ttc")
	private BigDecimal montantAssistanceDepannageAd3Ttc;

	@Getter
	@Setter
	@Column(name = "qte_assistance_depannage_ad4")
	private BigDecimal qteAssistanceDepannageAd4;

	@Getter
	@Setter
	@Column(name = "pu_assistance_depannage_ad4")
	private BigDecimal puAssistanceDepannageAd4;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad4_ht")
	private BigDecimal montantAssistanceDepannageAd4Ht;

	@Getter
	@Setter
	@Column(name = "montant_assistance_depannage_ad4_ttc")
	private BigDecimal montantAssistanceDepannageAd4Ttc;

	/**
	 * These four remise and taxe columns stand alone, with no qte or pu partner.
	 */
	@Getter
	@Setter
	@Column(name = "montant_remise_prime_fixe")
	private BigDecimal montantRemisePrimeFixe;

	@Getter
	@Setter
	@Column(name = "montant_remise_red_cpt")
	private BigDecimal montantRemiseRedCpt;

	@Getter
	@Setter
	@Column(name = "montant_remise_taxe_com")
	private BigDecimal montantRemiseTaxeCom;

	@Getter
	@Setter
	@Column(name = "montant_taxe_com_deduc_ht")
	private BigDecimal montantTaxeComDeducHt;

	/**
	 * Values taking part in equals and hashCode, in comparison order. Fields of
	 * the parent class are not included.
	 */
	private Object[] equalityValues() {
		// The values are read through the getters, so a subclass that overrides a getter changes
		// what is compared and hashed. Order matters only for hashCode, since equals compares
		// position by position. Add any new column here to keep equals, hashCode and the copy
		// constructor in step.
		return new Object[] { getMesureEaBase(), getMesureEaHp(), getMesureEaHc(), getMesureEaJour(),
				getMesureEaNuit(), getMesureNature(), getConsoEaBase(), getConsoEaHp(), getConsoEaHc(),
				getConsoEaJour(), getConsoEaNuit(), getQteEaBase(), getPuEaBase(), getMontantEaBaseHt(),
				getMontantEaBaseTtc(), getMontantEaBaseAvantRistourne(), getQteEaBaseAvantRistourne(),
				getMontantRemiseEaBase(), getDateDebutEaHp(), getDateFinEaHp(), getQteEaHp(), getPuEaHp(),
				getMontantEaHpHt(), getMontantEaHpTtc(), getDateDebutEaHc(), getDateFinEaHc(), getQteEaHc(),
				getPuEaHc(), getMontantEaHcHt(), getMontantEaHcTtc(), getDateDebutEaJour(), getDateFinEaJour(),
				getQteEaJour(), getPuEaJour(), getMontantEaJourHt(), getMontantEaJourTtc(), getDateDebutEaNuit(),
				getDateFinEaNuit(), getQteEaNuit(), getPuEaNuit(), getMontantEaNuitHt(), getMontantEaNuitTtc(),
				getMontantDeductionAnterieure1Ht(), getMontantDeductionAnterieure1Ttc(),
				getMontantDeductionAnterieure2Ht(), getMontantDeductionAnterieure2Ttc(), getQteSubventionDpass(),
				getPuSubventionDpass(), getMontantSubventionDpassHt(), getMontantSubventionDpassTtc(),
				getQteSubventionCcas(), getPuSubventionCcas(), getMontantSubventionCcasHt(),
				getMontantSubventionCcasTtc(), getQteSubventionCharteEec(), getPuSubventionCharteEec(),
				getMontantSubventionCharteEecHt(), getMontantSubventionCharteEecTtc(),
				getQteAssistanceDepannageAd1(), getPuAssistanceDepannageAd1(), getMontantAssistanceDepannageAd1Ht(),
				getMontantAssistanceDepannageAd1Ttc(), getQteAssistanceDepannageAd2(), getPuAssistanceDepannageAd2(),
				getMontantAssistanceDepannageAd2Ht(), getMontantAssistanceDepannageAd2Ttc(),
				getQteAssistanceDepannageAd3(), getPuAssistanceDepannageAd3(), getMontantAssistanceDepannageAd3Ht(),
				getMontantAssistanceDepannageAd3Ttc(), getQteAssistanceDepannageAd4(), getPuAssistanceDepannageAd4(),
				getMontantAssistanceDepannageAd4Ht(), getMontantAssistanceDepannageAd4Ttc(),
				getMontantRemisePrimeFixe(), getMontantRemiseRedCpt(), getMontantRemiseTaxeCom(),
				getMontantTaxeComDeducHt() };
	}

	@Override
	public boolean equals(Object o) {
		// This shortcut returns true for the same instance without building either value array.
		if (o == this) {
			return true;
		}
		// A null argument fails this instanceof test and returns false, which satisfies the equals
		// contract for null.
		if (!(o instanceof FactuLineBt)) {
			return false;
		}
		FactuLineBt other = (FactuLineBt) o;
		// The other side is asked too. If a subclass overrides canEqual to accept only its own
		// type, then base.equals(sub) and sub.equals(base) both return false, which keeps equals
		// symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		// Arrays.equals compares element by element with null-safe equals. BigDecimal.equals is
		// sensitive to scale, so a line holding 1.0 and one holding 1.00 in the same column are
		// not equal. Two empty-string dates match, but "" and null do not.
		return Arrays.equals(equalityValues(), other.equalityValues());
	}

	/**
	 * Override this in any subclass that adds state of its own, returning instanceof of that
	 * subclass, so its instances never equal a plain FactuLineBt.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof FactuLineBt;
	}

	@Override
	public int hashCode() {
		// Multiplier 59 and null marker 43 follow the Lombok-style scheme, and the loop below
		// folds every value from equalityValues in order.
		final int PRIME = 59;
		int result = 1;
		for (Object value : equalityValues()) {
			// For example, with values [null, Integer 5] the result goes from 1 to 1*59+43 = 102,
			// then to 102*59+5 = 6023. Overflow wraps silently in int arithmetic, which is
			// harmless for a hash.
			result = result * PRIME + (value == null ? 43 : value.hashCode());
		}
		// The hash depends on mutable columns, so changing any of them through a setter while the
		// instance sits in a HashSet or a HashMap key leaves it in the wrong bucket.
		return result;
	}
}
