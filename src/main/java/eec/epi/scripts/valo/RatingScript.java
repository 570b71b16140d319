/*
 * Abstract base for rating scripts, gathering helpers that subclasses combine. They read and
 * reload wallet operations from the script context, select published price-plan versions valid
 * over a period, find the PDS behind a subscription and its readings, and tax a wallet operation.
 * They also clip a billing period to a price-plan period and create a one-shot charge. Services
 * obtained through getServiceInterface are public final fields filled at construction, while the
 * PDS service and the provider are injected.
 */
package eec.epi.scripts.valo;

import eec.epi.constant.enums.script.OneShotChargeCode;
import eec.epi.exception.ScriptBusinessException;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.cyberix.commons.utils.NumberUtils;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.billing.OneShotChargeInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.EpiPdsService;
import org.cyberix.service.billing.impl.OneShotChargeInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.catalog.impl.OneShotChargeTemplateService;
import org.cyberix.service.script.Script;
import org.cyberix.service.tax.TaxMappingService;
import org.cyberix.util.ApplicationProvider;

public abstract class RatingScript extends Script {

    /**
     * This service is injected, so it is available only after injection and cannot be used from
     * field initializers, unlike the looked-up services below.
     */
    @Inject
    private EpiPdsService pdsService;

    /**
     * The provider supplies the rounding precision, the rounding mode and the enterprise flag used
     * by applyTax.
     */
    @Inject
    @ApplicationProvider
    protected Provider appProvider;

    public final TaxMappingService taxMappingService = (TaxMappingService) getServiceInterface(
            TaxMappingService.class.getSimpleName());

    public final OneShotChargeInstanceService oneShotChargeInstanceService = (OneShotChargeInstanceService) getServiceInterface(
            OneShotChargeInstanceService.class.getSimpleName());

    public final OneShotChargeTemplateService oneShotChargeTemplateService = (OneShotChargeTemplateService) getServiceInterface(
            OneShotChargeTemplateService.class.getSimpleName());

    public final WalletOperationService walletOperationService = (WalletOperationService) getServiceInterface(
            WalletOperationService.class.getSimpleName());

    public final SubscriptionService subscriptionService = (SubscriptionService) getServiceInterface(
            SubscriptionService.class.getSimpleName());

    public WalletOperation getWalletOperation(Map<String, Object> methodContext) {
        WalletOperation walletOperation = (WalletOperation) methodContext.get("CONTEXT_ENTITY");
        return walletOperationService.refreshOrRetrieve(walletOperation);
    }

    public WalletOperation getRecord(Map<String, Object> methodContext) {
        // Works like getWalletOperation but reads the Script.CONTEXT_RECORD key instead of
        // CONTEXT_ENTITY.
        WalletOperation walletOperation = (WalletOperation) methodContext.get(Script.CONTEXT_RECORD);
        return walletOperationService.refreshOrRetrieve(walletOperation);
    }

    protected List<PricePlanMatrixVersion> getPricePlanMatrix(WalletOperation walletOperation, Date startDate, Date endDate
    ) {
        // Only the first price plan of the charge template is used; a template with several plans
        // has the rest ignored.
        Optional<PricePlanMatrix> pricePlan = walletOperation.getChargeInstance().getChargeTemplate().getPricePlans().stream()
                .findFirst();
        if (pricePlan.isEmpty()) {
            throw new ScriptBusinessException(
                    "Grille tarifaire introuvable pour la charge : " + walletOperation.getChargeInstance().getCode());
        }
        // Keeps versions whose validity matches the start-to-end period and whose status is
        // PUBLISHED; when none match, an empty list is returned without error.
        return pricePlan.get().getVersions().stream()
                .filter(version -> version.getValidity().isCorrespondsToPeriod(new DatePeriod(startDate, endDate), false))
                .filter(version -> version.getStatus() == VersionStatusEnum.PUBLISHED)
                .collect(Collectors.toList());
    }

    protected Pds getPds(WalletOperation walletOperation) {
        Subscription subscription = walletOperation.getSubscription();
        // The subscription is reloaded before its access points are read.
        subscription = subscriptionService.refreshOrRetrieve(subscription);
        List<Access> accessPoints = subscription.getAccessPoints();
        if (accessPoints == null || accessPoints.isEmpty()) {
            throw new ScriptBusinessException("La souscription " + subscription.getId() + " n'a aucun point d'accès");
        }
        // The PDS identifier is the access user id of the first access point, and further access
        // points are ignored.
        String idPds = accessPoints.get(0).getAccessUserId();
        return pdsService.findByPdsId(idPds)
                .orElseThrow(() -> new ScriptBusinessException("PDS introuvable pour l'identifiant : " + idPds));
    }

    protected List<Releve> getRelevesOfAllPdsVersions(Pds pds) {
        return pdsService.findRelevesOfAllVersions(pds.getIdPds());
    }

    public void applyTax(WalletOperation walletOperation) {

        // When no tax is determined, the operation keeps its current tax class, tax and percent,
        // and the amounts below are computed from that percent.
        TaxMappingService.TaxInfo taxInfo = taxMappingService.determineTax(walletOperation);

        if (taxInfo != null) {
            walletOperation.setTaxClass(taxInfo.taxClass);
            walletOperation.setTax(taxInfo.tax);
            walletOperation.setTaxPercent(taxInfo.tax.getPercent());
        }

        BigDecimal amount = walletOperation.getAmountWithoutTax();
        Integer rounding = appProvider.getRounding();
        RoundingModeEnum roundingMode = appProvider.getRoundingMode();

        // The amount without tax is passed as both amount inputs, and the enterprise flag,
        // rounding precision and rounding mode come from the application provider.
        BigDecimal[] amounts = NumberUtils.computeDerivedAmounts(
                amount,
                amount,
                walletOperation.getTaxPercent(),
                appProvider.isEntreprise(),
                rounding,
                roundingMode.getRoundingMode()
        );

        // The result array is read by position: index 0 is the amount without tax, 1 the amount
        // with tax, and 2 the tax amount.
        walletOperation.setAmountWithoutTax(amounts[0]);
        walletOperation.setAmountWithTax(amounts[1]);
        walletOperation.setAmountTax(amounts[2]);
    }

    /**
     * Intersects the billing period with the price-plan period: the later start and the earlier
     * end win, and an open-ended price plan keeps the billing end. For example, a price plan
     * starting on day 10 with no end, against billing from day 1 to day 31, gives day 10 to day
     * 31. The date conversion uses the system default zone, so the results depend on the JVM's
     * zone.
     */
    protected LocalDatePeriod prorataDate(DatePeriod pricePlanPeriod, LocalDate billingStartDate, LocalDate billingEndDate) {
        LocalDate pricePlanStart = LocalDate.ofInstant(pricePlanPeriod.getFrom().toInstant(), ZoneId.systemDefault());
        LocalDate startDate = pricePlanStart.isAfter(billingStartDate) ? pricePlanStart : billingStartDate;
        if (pricePlanPeriod.getTo() == null) {
            return new LocalDatePeriod(startDate, billingEndDate);
        }
        LocalDate pricePlanEnd = LocalDate.ofInstant(pricePlanPeriod.getTo().toInstant(), ZoneId.systemDefault());
        LocalDate endDate = pricePlanEnd.isBefore(billingEndDate) ? pricePlanEnd : billingEndDate;
        return new LocalDatePeriod(startDate, endDate);
    }

    protected OneShotChargeInstance generateOneShotInstance(WalletOperation wo, OneShotChargeCode code,
            BigDecimal amount) {
        OneShotChargeTemplate chargeTemplate = oneShotChargeTemplateService.findByCode(code.getCode(), true);
        TaxMappingService.TaxInfo taxInfo = taxMappingService.determineTax(wo);
        BigDecimal tax = taxInfo.tax.getPercent();
        // The amount with tax is the amount plus the amount times the percent over 100; for 100 at
        // 20 percent this gives 100 + 2000 / 100 = 120. Dividing by 100 always terminates, so the
        // unscaled divide does not throw.
        BigDecimal amountWithTax = amount.add(amount.multiply(tax).divide(new BigDecimal("100")));
        // The charge is instantiated on the wallet operation's subscription and service instance,
        // at its operation date.
        return oneShotChargeInstanceService
                .instantiateAndApplyOneShotCharge(wo.getSubscription(), wo.getServiceInstance(), chargeTemplate, null,
                        wo.getOperationDate(), amount, amountWithTax, BigDecimal.ONE, null, null, null, null, null, null, true, null);
    }
}
