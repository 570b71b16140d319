/*
 * Prepares consumption periods for replay after a meter reading is corrected, then checks that the
 * replay replaced them. prepareCorrection locks and reconciles the reading's PDS and finds the
 * affected Conso periods. It widens them until no rated transaction links them to other periods,
 * and refuses any validated or recorded invoice. It then cancels the remaining invoices, deletes
 * the wallet operations, rated transactions, EDRs and open invoice lines, and marks the periods
 * A_RECALCULER. prepareCalculation then deletes those periods and their overlapping HistoConso
 * rows for one subscription, and completeCalculation, called with that same list, checks that an
 * A_VALORISER period covers each one.
 */
package org.cyberix.service;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.script.OneShotChargeCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.LockModeType;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.RatedTransactionAction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.EpiExtendedRepository;
import org.cyberix.service.billing.impl.InvoiceLineService;
import org.cyberix.service.billing.impl.InvoiceService;

/**
 * Orchestre la répercussion d'une correction de mesure. Les transactions déjà facturées ne sont modifiées qu'après
 * annulation explicite des factures
 */
@Stateless
public class ConsoReplayService extends EpiExtendedRepository<Conso> {
    @Inject private ReleveBillingLifecycleService lifecycleService;
    @Inject private InvoiceService invoiceService;
    @Inject private InvoiceLineService invoiceLineService;

    /**
     * Prépare le remplacement des consommations touchées par une correction
     */
    public void prepareCorrection(Releve reading) {
        // The PDS is locked and reconciled before the reading is refreshed, so the CALCULE check
        // reads the state those calls left in the database rather than the copy held in memory.
        String pds = reading.getPds().getIdPds();
        lifecycleService.lockPds(pds);
        lifecycleService.reconcilePds(pds);
        getEntityManager().refresh(reading);
        if (reading.getStatut() == StatutReleve.CALCULE) {
            throw new BusinessException("La relève " + reading.getId()
                    + " est utilisée dans une facture validée : surcharge interdite");
        }

        // affectedPeriods works in memory on every period of the PDS, so later steps can widen the
        // selection without querying again.
        List<Conso> all = findPdsConsos(pds);
        List<Conso> affected = affectedPeriods(all, reading);
        if (affected.isEmpty()) {
            return;
        }
        List<WalletOperation> wallets = findWallets(affected);
        // Repeats until the selection is closed. Each pass takes the rated transactions of the
        // current wallet operations and finds every period whose id appears as an origin record on
        // a wallet operation sharing them. If some are not yet selected, it restarts from the
        // earliest start among them. Example: affected {C5, C6}, and a transaction also groups a
        // wallet operation of C3; start becomes C3's previous date, so C3, C4, C5 and C6 are
        // selected.
        while (true) {
            List<Long> rtIds = wallets.stream()
                    .map(WalletOperation::getRatedTransaction)
                    .filter(Objects::nonNull)
                    .map(BaseEntity::getId)
                    .distinct()
                    .collect(Collectors.toList());
            // Stops when no wallet operation is rated yet, since no transaction can tie in other
            // periods.
            if (rtIds.isEmpty()) {
                break;
            }
            List<String> relatedOrigins = getEntityManager()
                    .createQuery("select distinct w.edr.originRecord from WalletOperation w where w.ratedTransaction.id in :ids", String.class)
                    .setParameter("ids", rtIds)
                    .getResultList();
            Set<Long> selected = affected.stream().map(Conso::getId).collect(Collectors.toSet());
            // Origin records hold the Conso id as text, so ids are compared through toString.
            List<Conso> additional = all.stream()
                    .filter(c -> !selected.contains(c.getId()) && relatedOrigins.contains(c.getId().toString()))
                    .collect(Collectors.toList());
            if (additional.isEmpty()) {
                break;
            }
            // The call to get() cannot fail here because additional was just checked to be
            // non-empty.
            Date start = additional.stream().map(Conso::getDatePreviousMesure).min(Date::compareTo).get();
            affected = all.stream()
                    .filter(c -> selected.contains(c.getId()) || c.getDateCurrentMesure().after(start))
                    .collect(Collectors.toList());
            wallets = findWallets(affected);
        }

        // Every invoice is locked and checked before any is cancelled, so one definitive invoice
        // aborts the correction before anything has been changed.
        List<Invoice> invoices = findInvoices(wallets);
        for (Invoice invoice : invoices) {
            getEntityManager().refresh(invoice, LockModeType.PESSIMISTIC_WRITE);
            // Only invoices that are neither VALIDATED nor linked to a recorded invoice may be
            // cancelled.
            if (invoice.getStatus() != InvoiceStatusEnum.VALIDATED && invoice.getRecordedInvoice() == null) {
                continue;
            }
            throw new BusinessException("La correction affecte la facture définitive " + invoice.getId()
                    + " : surcharge interdite");
        }
        // This runs after the invoice check and before cancellation, so a transaction shared with
        // a wallet operation outside the selection stops the correction before any invoice is
        // touched.
        verifySharedTransactions(wallets);
        for (Invoice invoice : invoices) {
            // Invoices already CANCELED are skipped. The others are cancelled with REOPEN, which
            // keeps the invoice and reopens its rated transactions.
            if (invoice.getStatus() != InvoiceStatusEnum.CANCELED) {
                invoiceService.cancelInvoiceWithoutDeleteAndRTAction(invoice, RatedTransactionAction.REOPEN);
            }
        }
        removeRatingResults(affected, wallets);
        // Each source reading is found again through the entity manager, so the status change
        // applies to the managed instance. CALCULE readings keep their status and the others go
        // back to VALIDE for the replay.
        for (Conso conso : affected) {
            for (Releve source : lifecycleService.findReplayReadings(conso)) {
                Releve managed = getEntityManager().find(Releve.class, source.getId());
                if (managed.getStatut() != StatutReleve.CALCULE) {
                    managed.setStatut(StatutReleve.VALIDE);
                }
            }
            // A_RECALCULER is the status prepareCalculation selects on.
            conso.setStatut(StatutConso.A_RECALCULER);
        }
        log.info("Rejeu préparé pour le PDS {} : {} consommations, {} WO et {} factures non validées",
                pds, affected.size(), wallets.size(), invoices.size());
    }

    /**
     * Prépare la reconstruction d'une souscription. L'historique remplacé par les périodes A_RECALCULER est supprimé
     */
    public List<Conso> prepareCalculation(Subscription subscription, Date endDate) {
        // The PDS ids are sorted, so every call locks the points of a subscription in the same
        // order. All are locked before any is reconciled.
        List<String> pdsIds = getEntityManager().createQuery("select distinct a.accessUserId from Access a where a.subscription.id = :id order by a.accessUserId", String.class)
                .setParameter("id", subscription.getId())
                .getResultList();
        pdsIds.forEach(lifecycleService::lockPds);
        pdsIds.forEach(lifecycleService::reconcilePds);

        // Selects A_RECALCULER periods whose previous reading belongs to one of the subscription's
        // PDS. Each period falls between the subscription date (inclusive) and endDate
        // (exclusive); its own dates are used when set, else the dates of its readings.
        // currentMesure is left-joined, so a period without a current reading still matches
        // through dateConso.
        List<Conso> pending = getEntityManager().createQuery("""
                select c from Conso c left join c.currentMesure cm join c.previousMesure pm where c.statut = :status
                and exists (select a.id from Access a where a.subscription.id = :id and a.accessUserId = pm.releve.pds.idPds)
                and coalesce(c.dateDebutConso, pm.releve.dateReleve) >= :start and coalesce(c.dateConso, cm.releve.dateReleve) < :end""", Conso.class)
                .setParameter("status", StatutConso.A_RECALCULER)
                .setParameter("id", subscription.getId())
                .setParameter("start", subscription.getSubscriptionDate())
                .setParameter("end", endDate)
                .getResultList();
        // Periods ending after the termination date are left pending.
        if (subscription.getTerminationDate() != null) {
            pending.removeIf(c -> c.getDateCurrentMesure().after(subscription.getTerminationDate()));
        }
        for (Conso conso : pending) {
            // The overlap test is strict on both ends. Example: for a period from 10 Jan to 10
            // Feb, histories from 1 Jan to 10 Jan and from 10 Feb to 10 Mar are kept, while one
            // from 5 Feb to 5 Mar is deleted.
            getEntityManager().createQuery("""
                    delete from HistoConso h where h.subscription.id = :id
                    and h.dateFin > :start and h.dateDebut < :end""")
                    .setParameter("id", subscription.getId())
                    .setParameter("start", conso.getDatePreviousMesure())
                    .setParameter("end", conso.getDateCurrentMesure())
                    .executeUpdate();
            getEntityManager().remove(conso);
        }
        // The flush writes the deletions before the caller recalculates. The returned entities are
        // already removed and serve only as input to completeCalculation.
        getEntityManager().flush();
        return pending;
    }

    /**
     * Valide que chaque période remplacée a bien produit au moins une consommation de remplacement
     */
    public void completeCalculation(Subscription subscription, List<Conso> pending) {
        // With nothing pending there is nothing to check.
        if (pending.isEmpty()) {
            return;
        }
        // The flush writes the newly calculated periods to the database before the query reads
        // them.
        getEntityManager().flush();
        // Candidates are every A_VALORISER period on any PDS of the subscription, with no date
        // filter; the date coverage is checked per old period below.
        List<Conso> created = getEntityManager().createQuery("""
                select c from Conso c where c.statut = :status
                and c.previousMesure.releve.pds.idPds in (select a.accessUserId from Access a where a.subscription.id = :id)""", Conso.class)
                .setParameter("status", StatutConso.A_VALORISER)
                .setParameter("id", subscription.getId())
                .getResultList();
        for (Conso old : pending) {
            // A replacement must have the same type and poste and cover the old window. Example:
            // old 10 Jan to 10 Feb is covered by 1 Jan to 15 Feb, but not by 15 Jan to 10 Feb.
            boolean replaced = created.stream().anyMatch(c ->
                    c.getTypeAndPoste().equals(old.getTypeAndPoste())
                            && !c.getDatePreviousMesure().after(old.getDatePreviousMesure())
                            && !c.getDateCurrentMesure().before(old.getDateCurrentMesure()));
            if (!replaced) {
                throw new BusinessException("Le rejeu n'a pas remplacé la consommation " + old.getId()
                        + " pour la souscription " + subscription.getCode() + " : transaction annulée");
            }
        }
    }

    /**
     * The previous measure is inner-joined, so only periods with a previous reading are returned.
     * Either reading may be on the PDS, and both readings are fetched with the period.
     */
    List<Conso> findPdsConsos(String pds) {
        return getEntityManager().createQuery("""
                select c from Conso c left join fetch c.currentMesure cm join fetch c.previousMesure pm
                where pm.releve.pds.idPds = :pds or cm.releve.pds.idPds = :pds""", Conso.class)
                .setParameter("pds", pds)
                .getResultList();
    }

    /**
     * Pure in-memory selection. Seeds are periods using the reading as their previous or current
     * measure, or whose window contains the reading date, bounds included. The result is the seeds
     * plus every period ending strictly after the earliest seed start. Example: seeds start 1 Mar;
     * a period ending 1 Mar is left out, and one ending 2 Mar is included.
     */
    static List<Conso> affectedPeriods(List<Conso> consos, Releve reading) {
        List<Conso> seeds = consos.stream().filter(c ->
                c.getPreviousMesure() != null && c.getPreviousMesure().getReleve().getId().equals(reading.getId()) ||
                c.getCurrentMesure() != null && c.getCurrentMesure().getReleve().getId().equals(reading.getId()) ||
                !reading.getDateReleve().before(c.getDatePreviousMesure()) && !reading.getDateReleve().after(c.getDateCurrentMesure())
        ).collect(Collectors.toList());
        if (seeds.isEmpty()) {
            return seeds;
        }
        Date start = seeds.stream().map(Conso::getDatePreviousMesure).min(Date::compareTo).get();
        Set<Long> seedIds = seeds.stream().map(Conso::getId).collect(Collectors.toSet());
        return consos.stream()
                .filter(c -> seedIds.contains(c.getId()) || c.getDateCurrentMesure().after(start))
                .collect(Collectors.toList());
    }

    /**
     * Returns the wallet operations rated from these periods' EDRs. It also returns MAJORATION and
     * MINORATION charges that share a subscription and operation date with one of those
     * operations, because such charges carry no EDR of the period.
     */
    List<WalletOperation> findWallets(List<Conso> consos) {
        List<String> origins = consos.stream().map(c -> c.getId().toString()).collect(Collectors.toList());
        return getEntityManager().createQuery("""
                select distinct w from WalletOperation w left join w.edr edr
                where edr.originRecord in :origins
                or (w.code in :codes and exists (select e.id from WalletOperation e where e.edr.originRecord in :origins
                and e.subscription = w.subscription and e.operationDate = w.operationDate))""", WalletOperation.class)
                .setParameter("origins", origins)
                .setParameter("codes", Arrays.asList(
                        OneShotChargeCode.MAJORATION.getCode(), OneShotChargeCode.MINORATION.getCode()))
                .getResultList();
    }

    /**
     * Returns invoices attached through the invoice lines of the operations' rated transactions;
     * lines without an invoice are left to removeRatingResults. The guard skips the query when
     * there are no ids. Ordering by id makes the pessimistic locks in prepareCorrection follow the
     * same order on every call.
     */
    List<Invoice> findInvoices(List<WalletOperation> wallets) {
        if (wallets.isEmpty()) return Collections.emptyList();
        return getEntityManager().createQuery("""
                select distinct rt.invoiceLine.invoice from RatedTransaction rt
                where rt.id in (select w.ratedTransaction.id from WalletOperation w where w.id in :ids)
                and rt.invoiceLine.invoice is not null order by rt.invoiceLine.invoice.id""", Invoice.class)
                .setParameter("ids", wallets.stream().map(WalletOperation::getId).collect(Collectors.toList()))
                .getResultList();
    }

    /**
     * Counts wallet operations outside the given list that share one of its rated transactions;
     * any such operation aborts, since deleting the transaction would also strip that operation.
     */
    private void verifySharedTransactions(List<WalletOperation> wallets) {
        List<Long> rtIds = wallets.stream().map(WalletOperation::getRatedTransaction)
                .filter(Objects::nonNull).map(BaseEntity::getId).distinct().collect(Collectors.toList());
        if (rtIds.isEmpty()) {
            return;
        }

        // Une transaction agrégée partagée avec un WO hors du périmètre ne peut pas être reconstruite.
        long outside = getEntityManager().createQuery("""
                select count(w) from WalletOperation w where w.ratedTransaction.id in :rtIds and w.id not in :ids""", Long.class)
                .setParameter("rtIds", rtIds)
                .setParameter("ids", wallets.stream().map(WalletOperation::getId).collect(Collectors.toList()))
                .getSingleResult();
        if (outside != 0) {
            throw new BusinessException("Rejeu impossible : des transactions agrégées contiennent des WO hors du périmètre corrigé");
        }
    }

    /**
     * Deletes in an order where each reference is cleared before its target is removed. The steps
     * are: EDR links to wallet operations, open invoice lines, the links from wallet operations to
     * transactions and EDRs, then the rated transactions, the wallet operations and finally the
     * EDRs.
     */
    private void removeRatingResults(List<Conso> consos, List<WalletOperation> wallets) {
        List<String> origins = consos.stream().map(c -> c.getId().toString()).collect(Collectors.toList());
        Set<Long> rtIds = wallets.stream().map(WalletOperation::getRatedTransaction)
                .filter(Objects::nonNull).map(BaseEntity::getId).collect(Collectors.toSet());
        getEntityManager().createQuery("update EDR e set e.walletOperation = null where e.originRecord in :origins")
                .setParameter("origins", origins)
                .executeUpdate();

        // Les lignes de facture encore ouvertes voient leurs transactions rouvertes avant d'être supprimées.
        Set<Long> openLineIds = new java.util.HashSet<>();
        // A line attached to no invoice is still open. The refresh picks up changes made in the
        // database by invoice cancellation.
        for (Long rtId : rtIds) {
            RatedTransaction rt = getEntityManager().find(RatedTransaction.class, rtId);
            getEntityManager().refresh(rt);
            if (rt.getInvoiceLine() != null && rt.getInvoiceLine().getInvoice() == null) {
                openLineIds.add(rt.getInvoiceLine().getId());
            }
        }
        for (Long lineId : openLineIds) {
            // Every transaction on the line is reopened, including transactions outside the
            // selection, before the line itself is removed.
            List<Long> lineRtIds = getEntityManager().createQuery(
                    "select rt.id from RatedTransaction rt where rt.invoiceLine.id = :id", Long.class)
                    .setParameter("id", lineId).getResultList();
            if (!lineRtIds.isEmpty()) {
                getEntityManager().createNamedQuery("RatedTransaction.reopenRatedTransactions")
                        .setParameter("rtIds", lineRtIds)
                        .setParameter("now", new Date())
                        .executeUpdate();
            }
            invoiceLineService.remove(invoiceLineService.findById(lineId));
        }
        for (WalletOperation wallet : wallets) {
            wallet.setRatedTransaction(null);
            wallet.setEdr(null);
        }
        // The cleared links are written before the deletes that depend on them.
        getEntityManager().flush();
        for (Long rtId : rtIds) {
            RatedTransaction rt = getEntityManager().find(RatedTransaction.class, rtId);
            // The refresh loads the state after the reopen bulk update before the transaction is
            // removed.
            getEntityManager().refresh(rt);
            getEntityManager().remove(rt);
        }
        for (WalletOperation wallet : wallets) {
            getEntityManager().remove(wallet);
        }
        getEntityManager().flush();
        // EDRs go last, once no wallet operation refers to them.
        getEntityManager().createQuery("delete from EDR e where e.originRecord in :origins")
                .setParameter("origins", origins)
                .executeUpdate();
    }
}
