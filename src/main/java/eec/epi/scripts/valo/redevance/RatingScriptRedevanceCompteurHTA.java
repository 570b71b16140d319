/*
 * Rates a per-meter fee from the HTA matrix. execute passes the wallet operation from the method
 * context to the inherited prorating flow, which calls back here to type the raw lines of each
 * price plan version and to choose the line for each meter by its class alone.
 */
package eec.epi.scripts.valo.redevance;

import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.mapper.RedevanceComptageHTAMatrixLineMapper;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurHTAMatrixLine;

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
public class RatingScriptRedevanceCompteurHTA extends RedevanceCompteur<RedevanceCompteurHTAMatrixLine> {

	@Override
	public void execute(Map<String, Object> methodContext) throws BusinessException {

		WalletOperation walletOperation = getWalletOperation(methodContext);
		generateWalletOperation(walletOperation);
	}

	@Override
	protected List<RedevanceCompteurHTAMatrixLine> getPricePlanLines(PricePlanMatrixVersion pricePlan) {
		return pricePlan.getLines().stream().map(RedevanceComptageHTAMatrixLineMapper.INSTANCE::toRedevanceCompteurMatrixLine).collect(Collectors.toList());
	}

	@Override
	protected RedevanceCompteurHTAMatrixLine findMatchingLine(List<RedevanceCompteurHTAMatrixLine> lines, Pds pds, Compteur compteur) {
		// Only the class column takes part. A null class matches any meter; otherwise the text is
		// parsed as a float and must equal the meter's class exactly, so "1" matches a class of
		// 1.0. Text that is not a number makes parseFloat throw NumberFormatException. With no
		// fit, an error names the meter number.
		return lines.stream()
				.filter(line -> line.getClasse() == null || (Float.parseFloat(line.getClasse()) == compteur.getClasse()))
				.findFirst()
				.orElseThrow(() -> new ScriptBusinessException("Aucune ligne trouvée pour le compteur : " + compteur.getNumCompteur()));
	}
}
