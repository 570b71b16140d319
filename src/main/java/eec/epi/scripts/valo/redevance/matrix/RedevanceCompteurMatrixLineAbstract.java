/*
 * Common base of matrix lines, holding the monthly amount that rating prorates by day.
 */
package eec.epi.scripts.valo.redevance.matrix;

import java.math.BigDecimal;

public abstract class RedevanceCompteurMatrixLineAbstract {
	BigDecimal montant; // montant de l'opération pour un equipement

	public BigDecimal getMontant() {
		return montant;
	}

	public void setMontant(BigDecimal montant) {
		this.montant = montant;
	}
}
