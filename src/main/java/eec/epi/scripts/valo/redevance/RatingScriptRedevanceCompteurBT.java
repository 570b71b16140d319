/*
 * Rates a per-meter fee. execute takes the wallet operation from the method context and hands it
 * to the inherited prorating flow. That flow calls back into this class to turn each price plan
 * version's raw lines into typed lines, and to pick the first line that fits the PDS and each
 * meter.
 */
package eec.epi.scripts.valo.redevance;

import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.mapper.RedevanceComptageBTMatrixLineMapper;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurBTMatrixLine;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.pds.Pds;

@Stateless
@SuppressWarnings("serial")
public class RatingScriptRedevanceCompteurBT extends RedevanceCompteur<RedevanceCompteurBTMatrixLine> {

	@Override
	public void execute(Map<String, Object> methodContext) throws BusinessException {

		WalletOperation walletOperation = getWalletOperation(methodContext);
		generateWalletOperation(walletOperation);
	}

	@Override
	protected List<RedevanceCompteurBTMatrixLine> getPricePlanLines(PricePlanMatrixVersion pricePlan) {
		return pricePlan.getLines().stream().map(RedevanceComptageBTMatrixLineMapper.INSTANCE::toRedevanceCompteurMatrixLine).collect(Collectors.toList());
	}

	@Override
	protected RedevanceCompteurBTMatrixLine findMatchingLine(List<RedevanceCompteurBTMatrixLine> lines, Pds pds, Compteur compteur) {
		// Lines are tried in plan order and the first fit wins. The current-transformer flag must
		// equal the PDS's, while a null wire-count range or a null gamme comparison matches any
		// meter. With no fit, rating stops with an error naming the PDS.
		return lines.stream()
				.filter(line -> line.getTransfoIntensite() == pds.isTransformateurIntensite() &&
						(line.getNbFils() == null || line.getNbFils().contains(compteur.getNbFils())) &&
						(line.getGamme() == null || line.getGamme().compare(compteur.getGamme())))
				.findFirst()
				.orElseThrow(() -> new ScriptBusinessException("Aucune ligne de redevance compteur trouvée pour le PDS : " + pds.getIdPds()));
	}
}
