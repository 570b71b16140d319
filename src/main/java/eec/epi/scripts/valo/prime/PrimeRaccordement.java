/*
 * Rates a connection-premium wallet operation. The price plan versions for the operation's period
 * and its Pds are loaded, and the amount without tax is set from the Pds connection type. Tax is
 * applied last, on the amount just set.
 */
package eec.epi.scripts.valo.prime;

import eec.epi.scripts.valo.LocalDatePeriod;
import eec.epi.scripts.valo.RatingScript;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.pds.Pds;

@Stateless
public class PrimeRaccordement extends RatingScript {

	public void execute(Map<String, Object> methodContext) throws BusinessException {
		WalletOperation walletOperation = getWalletOperation(methodContext);
		generateWalletOperation(walletOperation);
	}

	protected void generateWalletOperation(WalletOperation walletOperation) {
		Date startDate = walletOperation.getStartDate();
		Date endDate = walletOperation.getEndDate();
		List<PricePlanMatrixVersion> pricePlanMatrix = getPricePlanMatrix(walletOperation, startDate, endDate);
		Pds pds = getPds(walletOperation);
		setAmountToWalletOperation(walletOperation, pds, pricePlanMatrix);
		applyTax(walletOperation);
	}

	public void setAmountToWalletOperation(WalletOperation walletOperation, Pds pds,
										   List<PricePlanMatrixVersion> listPricePlan) {
		// A PRIVE connection costs nothing, and for any type other than PRIVE and BORNE_POSTE the
		// amount is left unchanged.
		switch (pds.getTypeRaccordement()) {
			case PRIVE:
				walletOperation.setAmountWithoutTax(BigDecimal.ZERO);
				break;

			case BORNE_POSTE:
				LocalDate billingStartDate = LocalDate.ofInstant(walletOperation.getStartDate().toInstant(), ZoneId.systemDefault());
				LocalDate billingEndDate = LocalDate.ofInstant(walletOperation.getEndDate().toInstant(), ZoneId.systemDefault());
				BigDecimal montantTotal = BigDecimal.ZERO;
				// Despite its name, this holds the Pds monthly connection premium, which
				// multiplies each prorated price.
				BigDecimal primeMensuelTransformation = BigDecimal.valueOf(pds.getPrimeMensuelRaccordement());
				for (PricePlanMatrixVersion pricePlan : listPricePlan) {
					// Each version is prorated over the period that prorataDate returns for its
					// validity and the billing dates.
					LocalDatePeriod prorataDate = prorataDate(pricePlan.getValidity(), billingStartDate, billingEndDate);
					// Days are counted with the end date excluded and divided by the length of the
					// start's month. A price of 30 from 1 to 16 June gives 30 / 30 * 15 = 15, and
					// a premium of 2 makes 30.
					long nbJours = ChronoUnit.DAYS.between(prorataDate.getStart(), prorataDate.getEnd());
					long nbJoursMois = prorataDate.getStart().lengthOfMonth();
					BigDecimal montantProratise = pricePlan.getPrice()
							.divide(BigDecimal.valueOf(nbJoursMois), 10, RoundingMode.HALF_UP)
							.multiply(BigDecimal.valueOf(nbJours));
					montantTotal = montantTotal.add(montantProratise.multiply(primeMensuelTransformation));
				}
				// The sum is rounded to whole units only at the end, so the fractions of each
				// version add up first.
				walletOperation.setAmountWithoutTax(montantTotal.setScale(0, RoundingMode.HALF_UP));
				break;
		}
	}
}
