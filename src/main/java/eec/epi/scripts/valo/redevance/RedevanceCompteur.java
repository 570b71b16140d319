/*
 * Computes a wallet operation's amount without tax by prorating monthly matrix amounts over days,
 * meter by meter. generateWalletOperation gathers the inherited price plan versions, PDS and
 * relevés, sets the amount, then applies tax. Each price plan version is clipped to the billing
 * period and its meters' amounts are summed. Subclasses supply only how raw matrix lines are typed
 * and which line fits a meter.
 */
package eec.epi.scripts.valo.redevance;

import eec.epi.scripts.valo.LocalDatePeriod;
import eec.epi.scripts.valo.RatingScript;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurMatrixLineAbstract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.compteur.CompteurWithLastReleveDate;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;

public abstract class RedevanceCompteur<T extends RedevanceCompteurMatrixLineAbstract> extends RatingScript {

	protected void generateWalletOperation(WalletOperation walletOperation) {
		Date startDate = walletOperation.getStartDate();
		Date endDate = walletOperation.getEndDate();

		List<PricePlanMatrixVersion> pricePlanMatrix = getPricePlanMatrix(walletOperation, startDate, endDate);
		final Pds pds = getPds(walletOperation);

		// Relevés of all PDS versions are used here, unlike in the three-argument overload; the
		// amount is set before applyTax runs.
		setAmountToWalletOperation(walletOperation, pds, getRelevesOfAllPdsVersions(pds), pricePlanMatrix);
		applyTax(walletOperation);
	}

	public void setAmountToWalletOperation(WalletOperation walletOperation, Pds pds, List<PricePlanMatrixVersion> listPricePlan) {
		// Same computation, limited to the relevés held by this PDS object.
		setAmountToWalletOperation(walletOperation, pds, pds.getReleves(), listPricePlan);
	}

	public void setAmountToWalletOperation(WalletOperation walletOperation, Pds pds, List<Releve> releves, List<PricePlanMatrixVersion> listPricePlan) {
		BigDecimal montantTotal = BigDecimal.ZERO;
		// Dates are read in the system default time zone, so the same instants can fall on
		// different days on servers set to other zones.
		LocalDate billingStartDate = LocalDate.ofInstant(walletOperation.getStartDate().toInstant(), java.time.ZoneId.systemDefault());
		LocalDate billingEndDate = LocalDate.ofInstant(walletOperation.getEndDate().toInstant(), java.time.ZoneId.systemDefault());

		// récupérer la liste des compteurs et date relève fin de période d'un PDS
		List<CompteurWithLastReleveDate> compteurs = Pds.findCompteursBetweenDates(releves, billingStartDate, billingEndDate);

		// Versions are summed independently; an empty list leaves the amount at zero.
		for (PricePlanMatrixVersion pricePlan : listPricePlan) {
			final LocalDatePeriod prorataDates = prorataDate(pricePlan.getValidity(), billingStartDate, billingEndDate);

			BigDecimal montant = calculateMontant(pricePlan, pds, prorataDates.getStart(), prorataDates.getEnd(), compteurs);
			montantTotal = montantTotal.add(montant);
		}

		walletOperation.setAmountWithoutTax(montantTotal);
	}

	private BigDecimal calculateMontant(PricePlanMatrixVersion pricePlan, Pds pds, LocalDate startDate, LocalDate endDate, List<CompteurWithLastReleveDate> compteurs) {
		List<T> pricePlanLines = getPricePlanLines(pricePlan);
		// Keeps meters whose last relevé day, taken at midnight in the system zone, falls on or
		// after the version's validity start; a relevé on that very day counts.
		List<CompteurWithLastReleveDate> compteursInPricePlan = compteurs.stream()
				.filter(compteurAvecReleve -> !Date.from(compteurAvecReleve.getLastReleveDate().atStartOfDay(ZoneId.systemDefault()).toInstant())
						.before(pricePlan.getValidity().getFrom()))
				.collect(Collectors.toList());

		BigDecimal montantTotal = BigDecimal.ZERO;

		// Segments are chained, each starting where the previous one ended, so list order matters.
		// Every meter but the last is cut at its last relevé when that comes before endDate. For
		// two meters over June 1 to July 1 with a relevé on June 11 at 3000 a month, the second
		// gives 3000 / 30 × 20 = 2000.
		for (int i = 0; i < compteursInPricePlan.size(); i++) {
			CompteurWithLastReleveDate compteur = compteursInPricePlan.get(i);
			LocalDate prorataEndDate = endDate;

			if (i != compteursInPricePlan.size() - 1) {
				if (compteur.getLastReleveDate().isBefore(prorataEndDate)) {
					// compteur non final : prorata jusqu'à sa dernière relève
					prorataEndDate = compteur.getLastReleveDate();
				}
			}

			// The subclass throws when no line fits, which aborts the whole rating.
			T matchingLine = findMatchingLine(pricePlanLines, pds, compteur.getCompteur());

			BigDecimal montant = matchingLine.getMontant();
			// Days exclude prorataEndDate and are divided by the length of startDate's month. For
			// example, 3000 per month from June 1 to a relevé on June 11 gives 3000 / 30 × 10 =
			// 1000, rounded per meter. The next meter then starts June 11, the day this one leaves out.
			long nbJours = ChronoUnit.DAYS.between(startDate, prorataEndDate);
			long nbJoursMois = startDate.lengthOfMonth();

			// montant mensuel proratisé au nombre de jours
			montantTotal = montantTotal.add(montant.divide(BigDecimal.valueOf(nbJoursMois), 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(nbJours)).setScale(0, RoundingMode.HALF_UP));
			startDate = prorataEndDate;
		}

		return montantTotal;
	}

	protected abstract T findMatchingLine(List<T> lines, Pds pds, Compteur compteur);

	protected abstract List<T> getPricePlanLines(PricePlanMatrixVersion pricePlan);

}
