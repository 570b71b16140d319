package org.cyberix.repository;

import eec.epi.constant.enums.conso.StatutConso;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.conso.Conso;

/**
 * Une conso appartient à la souscription dont un accès porte le PDS du relevé de sa mesure précédente
 * (Access.accessUserId = idPds).
 */
@Stateless
public class ConsoRepository extends EpiExtendedRepository<Conso> {

    private static final String OF_SUBSCRIPTION = " exists (select a.id from Access a where a.subscription.id = :subscriptionId and a.accessUserId = pm.releve.pds.idPds)";

    public List<Conso> findAllByStatutAndBillingCycleId(StatutConso statut, Long billingCycleId) {
        return getEntityManager().createQuery("select c from Conso c join c.previousMesure pm where c.statut = :statut"
                        + " and exists (select a.id from Access a where a.subscription.billingCycle.id = :billingCycleId and a.accessUserId = pm.releve.pds.idPds)", Conso.class)
                .setParameter("statut", statut)
                .setParameter("billingCycleId", billingCycleId)
                .getResultList();
    }

    public int changeStatut(List<Long> ids, StatutConso statut) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        return getEntityManager().createQuery("update Conso c set c.statut = :statut where c.id in :ids")
                .setParameter("statut", statut)
                .setParameter("ids", ids)
                .executeUpdate();
    }

    /** Ids des consos dont la mesure est la mesure courante ou précédente. */
    public List<Long> findAllByMesureId(Long mesureId) {
        return getEntityManager().createQuery("select c.id from Conso c where c.currentMesure.id = :mesureId or c.previousMesure.id = :mesureId", Long.class)
                .setParameter("mesureId", mesureId)
                .getResultList();
    }

    public List<Conso> findAllConsosByMesureId(Long mesureId) {
        return getEntityManager().createQuery("select c from Conso c where c.currentMesure.id = :mesureId or c.previousMesure.id = :mesureId", Conso.class)
                .setParameter("mesureId", mesureId)
                .getResultList();
    }

    /** Consos estimées de la souscription établies depuis la mesure donnée. */
    public List<Conso> findEstimatedConsosBySubscriptionAndPreviousMesure(Long subscriptionId, Long previousMesureId) {
        return getEntityManager().createQuery("select c from Conso c join c.previousMesure pm where c.estime = true and pm.id = :mesureId and" + OF_SUBSCRIPTION, Conso.class)
                .setParameter("mesureId", previousMesureId)
                .setParameter("subscriptionId", subscriptionId)
                .getResultList();
    }

    /** Consos estimées de la souscription dont la date de fin est dans la plage, bornes incluses. */
    public List<Conso> findEstimatedConsosBySubscriptionAndDateRange(Long subscriptionId, Date debut, Date fin) {
        return getEntityManager().createQuery("select c from Conso c join c.previousMesure pm where c.estime = true and c.dateConso between :debut and :fin and"
                        + OF_SUBSCRIPTION, Conso.class)
                .setParameter("debut", debut)
                .setParameter("fin", fin)
                .setParameter("subscriptionId", subscriptionId)
                .getResultList();
    }

    /** La conso estimée de la souscription dont la date de fin est la plus récente, ou null. */
    public Conso findLatestEstimatedConsoBySubscription(Long subscriptionId) {
        return getEntityManager().createQuery("select c from Conso c join c.previousMesure pm where c.estime = true and" + OF_SUBSCRIPTION
                        + " order by c.dateConso desc, c.id desc", Conso.class)
                .setParameter("subscriptionId", subscriptionId)
                .setMaxResults(1)
                .getResultList().stream().findFirst().orElse(null);
    }

    /** Consos réelles dont l'id est l'originRecord d'un EDR valorisé dans l'une des lignes de facture. */
    public List<Conso> findRealConsosBackingInvoiceLines(List<Long> invoiceLineIds) {
        if (invoiceLineIds == null || invoiceLineIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntityManager().createQuery("select c from Conso c where c.estime = false and cast(c.id as string) in"
                        + " (select w.edr.originRecord from WalletOperation w where w.ratedTransaction.invoiceLine.id in :ids)", Conso.class)
                .setParameter("ids", invoiceLineIds)
                .getResultList();
    }

    /** Consos de la souscription, si elle est dans le cycle donné ; les plus récentes d'abord. */
    public List<Conso> findAllByBillingCycleIdAndSubscriptionId(Long billingCycleId, Long subscriptionId) {
        return getEntityManager().createQuery("select c from Conso c join c.previousMesure pm where"
                        + " exists (select a.id from Access a where a.subscription.id = :subscriptionId and a.subscription.billingCycle.id = :billingCycleId"
                        + " and a.accessUserId = pm.releve.pds.idPds) order by c.id desc", Conso.class)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("billingCycleId", billingCycleId)
                .getResultList();
    }
}
