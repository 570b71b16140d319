/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.RatingException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.tax.TaxMappingService;

/** Wallet operations. */
@Stateless
public class WalletOperationService extends PersistenceService<WalletOperation> {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private TaxMappingService taxMappingService;

    /** The wallet operations aggregated into a rated transaction. */
    public List<WalletOperation> listByRatedTransactionId(Long ratedTransactionId) {
        return getEntityManager().createQuery("select w from WalletOperation w where w.ratedTransaction.id = :id order by w.id", WalletOperation.class)
            .setParameter("id", ratedTransactionId).getResultList();
    }

    /**
     * Prices a saved operation with the first price plan of its charge: when the plan names a script, the
     * script does it (run with the operation as CONTEXT_ENTITY); otherwise the price of the plan's
     * PUBLISHED version valid at the operation date times the quantity, with the tax the tax mapping gives
     * (none without one).
     */
    public void rate(WalletOperation walletOperation) {
        ChargeTemplate charge = walletOperation.getChargeInstance().getChargeTemplate();
        PricePlanMatrix pricePlan = charge.getPricePlans().stream().min(Comparator.comparing(PricePlanMatrix::getId))
            .orElseThrow(() -> new RatingException("No price plan for charge " + charge.getCode()));
        if (pricePlan.getScriptInstance() != null) {
            getEntityManager().flush();
            Map<String, Object> context = new HashMap<>();
            context.put(Script.CONTEXT_ENTITY, walletOperation);
            scriptInstanceService.execute(pricePlan.getScriptInstance().getCode(), context);
            return;
        }
        PricePlanMatrixVersion version = pricePlan.getVersions().stream()
            .filter(v -> v.getStatus() == VersionStatusEnum.PUBLISHED
                && (v.getValidity() == null || v.getValidity().isCorrespondsToPeriod(walletOperation.getOperationDate())))
            .findFirst()
            .orElseThrow(() -> new RatingException("No published price of " + pricePlan.getCode() + " on " + walletOperation.getOperationDate()));
        BigDecimal amount = version.getPrice().multiply(walletOperation.getQuantity());
        TaxMappingService.TaxInfo taxInfo = taxMappingService.determineTax(walletOperation);
        BigDecimal tax = BigDecimal.ZERO;
        if (taxInfo != null) {
            walletOperation.setTaxClass(taxInfo.taxClass);
            walletOperation.setTax(taxInfo.tax);
            walletOperation.setTaxPercent(taxInfo.tax.getPercent());
            tax = amount.multiply(taxInfo.tax.getPercent()).divide(BigDecimal.valueOf(100), 12, RoundingMode.HALF_UP);
        }
        walletOperation.setAmountWithoutTax(amount);
        walletOperation.setAmountTax(tax);
        walletOperation.setAmountWithTax(amount.add(tax));
    }
}
