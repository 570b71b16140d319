/*
 * Turns a consumption reading into daily EDR records and persists them, and looks up EDRs and
 * their origin records. createEdrFromConso finds the access point's subscription at the reading
 * date and splits the reading period into days with getListOfDatesOfRange. It then creates one EDR
 * per day, with a quantity that depends on the consumption type. removeEdrsByReleveId deletes the
 * EDRs tied to a reading and asks the wallet operation and rated transaction services to remove
 * what is linked to each one. getEdr walks from an invoice line's first rated transaction to its
 * wallet operation's EDR, and the two origin-record methods query only that column, the multi-id
 * one in batches.
 */
package org.cyberix.service;

import eec.epi.Utils;
import eec.epi.constant.enums.edr.TypeEDR;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.mapstruct.factory.Mappers;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.mapper.ConsoToEdrMapper;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.rating.EDR;
import org.cyberix.repository.EdrRepository;
import org.cyberix.repository.MedinaAccessRepository;

/**
 * Service for managing EDR record.
 */
@Stateless
public class EpiEdrService extends EdrRepository {
    
    /**
     * Cap on the ids bound to one IN clause in getOriginRecordsByEdrIds; 2500 ids are queried as
     * three batches of 1000, 1000 and 500.
     */
    private static final int ORIGIN_RECORD_BATCH_SIZE = 1000;

    /**
     * MapStruct mapper obtained once per instance; consoToEdr builds each daily EDR from the
     * reading and an event date.
     */
    ConsoToEdrMapper mapper = Mappers.getMapper(ConsoToEdrMapper.class);

    @Inject
    MedinaAccessRepository medinaAccessRepository;
    
    @Inject
    EpiWalletOperationService epiWalletOperationService;
    
    @Inject
    EpiRatedTransactionService epiRatedTransactionService;

    /**
     * Same type as epiWalletOperationService; getEdr uses this field for findByRTId.
     */
    @Inject
    private EpiWalletOperationService walletOperationRepository;
 
    /**
     * Nothing is created when no access matches the PDS at the reading date, when the day range is
     * empty, or when the consumption type matches none of the three cases. Those other types leave
     * edrList empty.
     */
    public void createEdrFromConso(Conso conso){
        List<EDR> edrList = new ArrayList<>();
        String idPds = conso.getEffectiveMesure().getReleve().getPds().getIdPds();
        Date dateReleve = conso.getDateCurrentMesure();

        // The access is looked up at the reading date, so the subscription used is the one
        // attached to it then.
        Access medinaAccess = medinaAccessRepository.findByIdPds(idPds, dateReleve);
        if(medinaAccess != null){
            var subscription = medinaAccess.getSubscription();

            List<LocalDate> listOfDatesOfRange = getListOfDatesOfRange(conso, subscription);
            int nbJours = listOfDatesOfRange.size();

            // Returning here also keeps the divisions below from dividing by zero.
            if(nbJours == 0) {
                return;
            }
        
            // The quantity is spread evenly at 8 decimals, HALF_UP. For example, 10 over 3 days
            // gives 3.33333333 per day, so the daily EDRs sum to 9.99999999 and not exactly 10.
            var quantiteParJour = conso.getQuantite().divide(BigDecimal.valueOf(nbJours), 8, RoundingMode.HALF_UP);

            switch (conso.getTypeConso()){
                case ENERGIE_ACTIVE:
                    for (LocalDate date : listOfDatesOfRange){
                        Date eventDate = Utils.localDateToDate(date);
                        var eaEdr = mapper.consoToEdr(conso, eventDate);
                        eaEdr.setQuantity(quantiteParJour);
                        eaEdr.setParameter1(TypeEDR.EA.name());
                        edrList.add(eaEdr);
                    }
                    break;
                case PRODUCTION:
                    for (LocalDate date : listOfDatesOfRange){
                        Date eventDate = Utils.localDateToDate(date);
                        var eaiEdr = mapper.consoToEdr(conso, eventDate);
                        eaiEdr.setQuantity(quantiteParJour);
                        eaiEdr.setParameter1(TypeEDR.EAi.name());
                        edrList.add(eaiEdr);
                    }
                    break;
                case PUISSANCE_MAX_ATTEINTE_KVA:
                    // The subscribed power is the custom field value valid at the reading date,
                    // and the cast requires that value to be a Double.
                    Double valeurPuissanceSouscrite = (Double) subscription.getCfValue(CustomFieldsSubscription.PUISSANCE_SOUSCRITE.getCode(), dateReleve);

                    if(valeurPuissanceSouscrite == null) {
                        throw new BusinessException(String.format("Conso %s : aucune puissance souscrite (%s) valide au %s pour la souscription %s (id %s), PDS %s",
                                conso.getId(), CustomFieldsSubscription.PUISSANCE_SOUSCRITE.getCode(), Utils.dateToLocalDate(dateReleve), subscription.getCode(), subscription.getId(), idPds));
                    } 

                    BigDecimal puissanceSouscrite = BigDecimal.valueOf(valeurPuissanceSouscrite);
                    
                    // A penalty exists only when the peak exceeds the subscribed power. For
                    // example, a peak of 42 kVA against 36 subscribed over 6 days gives 1 per day.
                    // Equal or lower peaks create no EDR.
                    if (conso.getQuantite().compareTo(puissanceSouscrite) > 0){
                        var penaliteParJour = (conso.getQuantite().subtract(puissanceSouscrite).divide(BigDecimal.valueOf(nbJours), 8, RoundingMode.HALF_UP));

                        for (LocalDate date : listOfDatesOfRange){
                            Date eventDate = Utils.localDateToDate(date);
                            var penalitePuissance = mapper.consoToEdr(conso, eventDate);
                            penalitePuissance.setParameter1(TypeEDR.PENALITE_PUISSANCE.name());
                            penalitePuissance.setQuantity(penaliteParJour);
                            edrList.add(penalitePuissance);
                        }
                    }
                    break;
            }

            // The subscription is attached to each EDR before it is persisted through the
            // inherited create.
            for (EDR edr : edrList){
                edr.setSubscription(subscription);
                create(edr);
            }
        }
    }

    /**
     * Returns the days from the previous reading date up to the current one, with the current day
     * excluded. With readings 3 days apart this gives 3 days, or 2 days for an "_HTA_" offer.
     * Equal dates give that single day. A previous date after the current one gives an empty list.
     * For an HTA offer whose readings are one day apart, plusDays(1) reaches the current date and
     * the list is empty, so no EDR is created.
     */
    private List<LocalDate> getListOfDatesOfRange(Conso conso, Subscription subscription){
        LocalDate dateReleve = Utils.dateToLocalDate(conso.getDateCurrentMesure());
        LocalDate datePreviousReleve = Utils.dateToLocalDate(conso.getDatePreviousMesure());
        if (datePreviousReleve.isAfter(dateReleve)) return List.of();
        else if (datePreviousReleve.isEqual(dateReleve)) return List.of(datePreviousReleve);
        // Pour les offres HTA, la date du relevé précédent est exclue de la plage
        else if (subscription.getOffer().getCode().contains("_HTA_")) return datePreviousReleve.plusDays(1).datesUntil(dateReleve).collect(Collectors.toList());
        else return datePreviousReleve.datesUntil(dateReleve).collect(Collectors.toList());
    }

     /**
      * EDRs are tied to a reading by parameter9, which holds the reading id as text. Each matching
      * EDR is removed, then its wallet operations and rated transactions are removed through their
      * services.
      */
     public void removeEdrsByReleveId(Long releveId) 
     {
         List<EDR> edrs = findAllByCustomAttribute("parameter9",releveId.toString());
         for (EDR edr: edrs) {
             remove(edr);
             epiWalletOperationService.removeWalletOperationsByEdr(edr);
             epiRatedTransactionService.removeRatedTransactionsByEdr(edr);             
         }               
     }

    /**
     * Recherche le WalletOperation du premier RatedTransaction de la ligne de facture
     * et renvoie l'EDR associé.
     *
     * @param invoiceLine Ligne de facture pour laquelle retrouver l'EDR.
     *
     * @return L'EDR correspondant à la ligne de facture passée en paramètre ou
     * Optional.empty() si pas d'EDR correspondant.
     */
    public Optional<EDR> getEdr(InvoiceLine invoiceLine) {

        if (invoiceLine != null) {
            List<RatedTransaction> ratedTransactions = invoiceLine.getRatedTransactions();
            if (ratedTransactions != null && !ratedTransactions.isEmpty()) {
                // Only the first rated transaction is used.
                RatedTransaction ratedTransaction = ratedTransactions.get(0);
                // The wallet operation is found from the rated transaction id; either a missing
                // operation or an operation with no EDR yields an empty result.
                WalletOperation walletOperation = walletOperationRepository.findByRTId(ratedTransaction.getId());
                if (walletOperation != null && walletOperation.getEdr() != null) {
                    return Optional.of(walletOperation.getEdr());
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Load only the origin record of an EDR.
     *
     * @param edrId EDR identifier.
     * @return The {@link EDR#getOriginRecord()} value, or {@code null} when the EDR does not exist or has none.
     */
    public String getOriginRecordByEdrId(Long edrId) {
        // A null id returns null without running a query.
        if (edrId == null) {
            return null;
        }

        // Only the originRecord column is selected, so no EDR entity is loaded; setMaxResults(1)
        // keeps at most one row.
        List<String> results = getEntityManager()
                .createQuery("select distinct e.originRecord from EDR e where e.id = :id", String.class)
                .setParameter("id", edrId)
                .setMaxResults(1)
                .getResultList();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Load only the origin records for a set of EDRs.
     * IDs are loaded in chunks.
     *
     * @param edrIds EDR identifiers.
     * @return A map of EDR ID to origin reference. Missing or null references are omitted.
     */
    public Map<Long, String> getOriginRecordsByEdrIds(Collection<Long> edrIds) {
        Map<Long, String> originRecords = new HashMap<>();
        if (edrIds == null || edrIds.isEmpty()) {
            return originRecords;
        }

        // Duplicates are dropped in first-seen order, then nulls are removed, so each id is
        // queried once. For example, [5, null, 5, 7] becomes [5, 7].
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(edrIds));
        ids.removeIf(Objects::isNull);

        // Each pass binds the ids from index from up to min(from + 1000, size), so the last batch
        // may be shorter.
        for (int from = 0; from < ids.size(); from += ORIGIN_RECORD_BATCH_SIZE) {
            List<Object[]> rows = getEntityManager()
                    .createQuery("select e.id, e.originRecord from EDR e where e.id in :ids", Object[].class)
                    .setParameter("ids", ids.subList(from, Math.min(from + ORIGIN_RECORD_BATCH_SIZE, ids.size())))
                    .getResultList();
            for (Object[] row : rows) {
                // Rows with a null origin record are skipped, so an absent key means either no
                // such EDR or no value; putIfAbsent keeps the first row seen for an id.
                if (row[1] != null) {
                    originRecords.putIfAbsent((Long) row[0], (String) row[1]);
                }
            }
        }

        return originRecords;
    }
}
