/*
 * Immutable pair of a Compteur and a date. The Instant is converted once, at construction, to a
 * LocalDate in Utils.ZONE; a null Instant makes LocalDate.ofInstant throw.
 */
package org.cyberix.model.compteur;

import eec.epi.Utils;

import java.time.Instant;
import java.time.LocalDate;

public class CompteurWithLastReleveDate {
	private final Compteur compteur;
	private final LocalDate lastReleveDate;

	public CompteurWithLastReleveDate(Compteur compteur, Instant lastReleveDate) {
		this.compteur = compteur;
		this.lastReleveDate = LocalDate.ofInstant(lastReleveDate, Utils.ZONE);
	}

	public Compteur getCompteur() {
		return this.compteur;
	}

	public LocalDate getLastReleveDate() {
		return this.lastReleveDate;
	}
}
