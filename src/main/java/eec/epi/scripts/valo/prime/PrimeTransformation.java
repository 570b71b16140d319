/*
 * Rates a transformation-premium wallet operation. The price plan versions for the operation's
 * period and its Pds are loaded, the amount without tax is set from the Pds connection type, and
 * tax is applied last on that amount. Each prorated price is multiplied by both the monthly
 * transformation premium and the subscription's reserved power.
 */
package eec.epi.scripts.valo.prime;

import eec.epi.constant.enums.subscription.CustomFieldsSubscription;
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
public class PrimeTransformation extends RatingScript {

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
				// The reserved power is read from the subscription's PUISSANCE_RESERVEE custom
				// field and cast to Long, so that field must hold a Long value.
				Long puissanceReservee = (Long) walletOperation.getSubscription().getCfValue(CustomFieldsSubscription.PUISSANCE_RESERVEE.getCode());
				BigDecimal primeMensuelTransformation = BigDecimal.valueOf(pds.getPrimeMensuelTransformation());
				for (PricePlanMatrixVersion pricePlan : listPricePlan) {
					LocalDatePeriod prorataDate = prorataDate(pricePlan.getValidity(), billingStartDate, billingEndDate);
					// For a price of 30 from 1 to 16 June, the end date is excluded, giving 30 /
					// 30 * 15 = 15. A premium of 2 and a reserved power of 36 then make 1080.
					long nbJours = ChronoUnit.DAYS.between(prorataDate.getStart(), prorataDate.getEnd());
					long nbJoursMois = prorataDate.getStart().lengthOfMonth();
					BigDecimal montantProratise = pricePlan.getPrice()
							.divide(BigDecimal.valueOf(nbJoursMois), 10, RoundingMode.HALF_UP)
							.multiply(BigDecimal.valueOf(nbJours));
					montantTotal = montantTotal.add(montantProratise.multiply(primeMensuelTransformation)
							.multiply(BigDecimal.valueOf(puissanceReservee)));
				}
				// The total is rounded to whole units once, after all versions are summed.
				walletOperation.setAmountWithoutTax(montantTotal.setScale(0, RoundingMode.HALF_UP));
				break;
		}
	}
}
