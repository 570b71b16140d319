/*
 * Adds a majoration or minoration to a rated energy wallet operation according to the cos phi
 * measured for its reading. The reading id comes from the operation's EDR, and the ER measure of
 * that reading supplies the COSINUS_PHI consumption. The quantity of that consumption decides
 * which one-shot charge, if any, is generated on the operation's amount without tax.
 */
package eec.epi.scripts.valo.minomajo;

import eec.epi.Utils;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.script.OneShotChargeCode;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.RatingScript;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.releve.Mesure;
import org.cyberix.service.EpiMesureService;

@Stateless
public class MajorationMinorationApplicationScript extends RatingScript {

	@Inject
	EpiMesureService mesureService;

	public void execute(Map<String, Object> methodContext) throws BusinessException {
		WalletOperation wo = getRecord(methodContext);
		// The script fails while the tax amount is still null, that is, before the energy
		// operation has been rated.
		if ( wo.getAmountTax() == null ) {
			throw new ScriptBusinessException("WO énergie pas encore calculée");
		}

		processSingleWo(wo);
	}

	private void processSingleWo(WalletOperation wo) {
		BigDecimal amountEnergie = wo.getAmountWithoutTax();
		// Parameter9 must hold a numeric reading id, or parseLong throws NumberFormatException.
		Long idReleve = Long.parseLong(wo.getEdr().getParameter9());
		Mesure mesureER = Utils.findFirst(mesureService.findAllByCustomAttribute("releve", idReleve),
									mesure -> mesure.getNatureMesure().equals(NatureMesure.ER),
									"No Mesure Energie Reactive found");
		Conso consoCosPhi = Utils.findFirst(mesureER.getCurrentConsos(),
									  conso -> conso.getTypeConso().equals(TypeConso.COSINUS_PHI),
									  "No Cosinus Phi conso found");

		generateOneShotCharge(wo, consoCosPhi, amountEnergie);
	}

	/**
	 * A cos phi from 0.80 to 0.90 inclusive generates no charge.
	 */
	private static final BigDecimal SEUIL_MIN = new BigDecimal("0.80");
	private static final BigDecimal SEUIL_MAX = new BigDecimal("0.90");
	private static final BigDecimal DIVISEUR_MINORATION = new BigDecimal("5");
	private static final BigDecimal DIVISEUR_MAJORATION = new BigDecimal("100");

	/**
	 * Above 0.90 the minoration is (cosPhi - 0.90) / 5 times the energy amount, negated, so 0.95
	 * on 1000 gives -10. Below 0.80 the majoration is (0.80 - cosPhi) / 100 times the amount, so
	 * 0.70 on 1000 gives 1. Each division keeps 10 decimals with HALF_UP rounding.
	 */
	private void generateOneShotCharge(WalletOperation wo, Conso consoCosPhi, BigDecimal amountEnergie) {
		BigDecimal cosPhi = consoCosPhi.getQuantite();
		if(cosPhi.compareTo(SEUIL_MAX) > 0) {
			// Minoration
			generateOneShotInstance(wo, OneShotChargeCode.MINORATION,
									(cosPhi.subtract(SEUIL_MAX))
										.divide(DIVISEUR_MINORATION, 10, RoundingMode.HALF_UP)
										.multiply(amountEnergie)
										.negate()
					);
		} else if (cosPhi.compareTo(SEUIL_MIN) < 0) {
			// Majoration
			generateOneShotInstance(wo, OneShotChargeCode.MAJORATION,
									(SEUIL_MIN.subtract(cosPhi))
										.divide(DIVISEUR_MAJORATION, 10, RoundingMode.HALF_UP)
										.multiply(amountEnergie)
					);
		}
	}

}
