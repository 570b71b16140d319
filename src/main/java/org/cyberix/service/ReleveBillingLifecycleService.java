/*
 * Sets the status of the meter readings behind a validated invoice to CALCULE. finalizeInvoice
 * traces the invoice through rated transactions, wallet operations and EDRs back to its consos. It
 * takes a PostgreSQL advisory lock per PDS and then updates each conso's source readings.
 * reconcilePds repeats this for every validated invoice that touches one PDS.
 */
package org.cyberix.service;

import eec.epi.constant.enums.releve.StatutReleve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.EpiExtendedRepository;

@Stateless
public class ReleveBillingLifecycleService extends EpiExtendedRepository<Conso> {

    /**
     * The lock is keyed by hashtext of the id and held until the transaction ends, so transactions
     * locking the same PDS run one after another.
     */
    public void lockPds(String idPds) {
        getEntityManager()
            .createNativeQuery("select count(*) from pg_advisory_xact_lock(hashtext(:idPds))")
            .setParameter("idPds", idPds)
            .getSingleResult();
    }

    /**
     * Consos are matched by comparing their id, cast to a string, with EDR.originRecord.
     */
    public List<Conso> findInvoiceConsos(Long invoiceId) {
        return getEntityManager().createQuery(
                "select c from Conso c where cast(c.id as string) in (select e.originRecord from EDR e where exists (select wo.id from WalletOperation wo join wo.ratedTransaction rt where wo.edr = e and rt.invoiceLine.invoice.id = :invoiceId))",
                Conso.class)
            .setParameter("invoiceId", invoiceId)
            .getResultList();
    }

    /**
     * Collects the previous and current measure readings when each is present, then every
     * PRECALCULE or ESTIME reading of the PDS dated inclusively between the two measure dates, so
     * the same reading can appear twice.
     */
    public List<Releve> findSourceReadings(Conso conso) {
        List<Releve> sources = new ArrayList<>();
        if (conso.getPreviousMesure() != null) {
            sources.add(conso.getPreviousMesure().getReleve());
        }
        if (conso.getCurrentMesure() != null) {
            sources.add(conso.getCurrentMesure().getReleve());
        }

        sources.addAll(getEntityManager().createQuery(
                "select r from Releve r where r.pds.idPds = :pds and r.statut in :statuses and r.dateReleve between :start and :end",
                Releve.class)
            .setParameter("pds", conso.getEffectiveMesure().getReleve().getPds().getIdPds())
            .setParameter("statuses", Arrays.asList(StatutReleve.PRECALCULE, StatutReleve.ESTIME))
            .setParameter("start", conso.getDatePreviousMesure())
            .setParameter("end", conso.getDateCurrentMesure())
            .getResultList());

        return sources;
    }

    public List<Releve> findReplayReadings(Conso conso) {
        List<Releve> readings = findSourceReadings(conso);
        readings.addAll(getEntityManager().createQuery(
                "select r from Releve r where r.pds.idPds = :pds and r.statut = :status and r.dateReleve between :start and :end",
                Releve.class)
            .setParameter("pds", conso.getEffectiveMesure().getReleve().getPds().getIdPds())
            .setParameter("status", StatutReleve.NON_UTIL)
            .setParameter("start", conso.getDatePreviousMesure())
            .setParameter("end", conso.getDateCurrentMesure())
            .getResultList());
        return readings;
    }

    public void finalizeInvoice(Invoice invoice) {
        // Unsaved or non-VALIDATED invoices are ignored, so observers may call this for any
        // invoice event.
        if (invoice.getId() == null || invoice.getStatus() != InvoiceStatusEnum.VALIDATED) {
            return;
        }

        // Flushing first lets the query see rows written earlier in this transaction.
        getEntityManager().flush();
        List<Conso> consos = findInvoiceConsos(invoice.getId());
        // Lock each PDS in a stable order to avoid deadlocks between concurrent invoices
        consos.stream()
            .map(c -> c.getEffectiveMesure().getReleve().getPds().getIdPds())
            .distinct()
            .sorted()
            .forEach(this::lockPds);

        // Runs only after all locks are held; for example, consos on PDS B, A, B locked A and then
        // B, each once.
        for (Conso conso : consos) {
            for (Releve source : findSourceReadings(conso)) {
                Releve managed = getEntityManager().find(Releve.class, source.getId());
                // Skipping readings already CALCULE leaves duplicates and earlier runs untouched.
                if (managed.getStatut() != StatutReleve.CALCULE) {
                    managed.setStatut(StatutReleve.CALCULE);
                }
            }
            getEntityManager().flush();
        }
    }

    /**
     * Flushes, then finalizes each distinct VALIDATED invoice that has a conso whose previous or
     * current measure is on this PDS; the inner join on previousMesure means only consos with a
     * previous measure match.
     */
    public void reconcilePds(String idPds) {
        getEntityManager().flush();
        List<Invoice> invoices = getEntityManager().createQuery(
                "select distinct il.invoice from InvoiceLine il join il.ratedTransactions rt where il.invoice.status = :status and exists (select wo.id from WalletOperation wo join wo.edr e where wo.ratedTransaction = rt and exists (select c.id from Conso c left join c.currentMesure cm join c.previousMesure pm where cast(c.id as string) = e.originRecord and (cm.releve.pds.idPds = :pds or pm.releve.pds.idPds = :pds)))",
                Invoice.class)
            .setParameter("status", InvoiceStatusEnum.VALIDATED)
            .setParameter("pds", idPds)
            .getResultList();
        invoices.forEach(this::finalizeInvoice);
    }
}
