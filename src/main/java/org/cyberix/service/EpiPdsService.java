/*
 * Imports point-of-delivery records (Pds) from DTOs and also serves lookups, deletion and
 * import-error listing for them. The bulk path loads every exploitation by code and the Pds that
 * findActivePdsByIds returns for the incoming ids, and clears earlier import errors for those ids.
 * It then validates each DTO and hands it to savePds, turning each failure into a PdsImportError
 * row instead of aborting the batch. savePds either keeps the current record, overwrites it when
 * the start date matches, or closes it and creates a new one. Only records left unchanged get
 * contract number and subscribed power filled from the subscription of the covering access.
 */
package org.cyberix.service;

import eec.epi.constant.enums.pds.StatusPds;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;
import eec.epi.dto.pds.CtPdsImportErrorDto;
import eec.epi.dto.pds.PdsDto;
import eec.epi.validator.ValidatorUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;
import javax.transaction.Transactional;

import lombok.Data;

import org.hibernate.Hibernate;
import org.mapstruct.factory.Mappers;
import org.cyberix.mapper.PdsMapper;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.pds.PdsImportError;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.ExploitationRepository;
import org.cyberix.repository.MedinaAccessRepository;
import org.cyberix.repository.PdsImportErrorRepository;
import org.cyberix.repository.PdsRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the Pds repository, so the create, update, remove, findAll, findById and findByPdsId
 * calls below act on Pds entities directly.
 */
@Stateless
public class EpiPdsService extends PdsRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiPdsService.class);
    @Inject
    MedinaAccessRepository medinaAccessRepository;
    @Inject
    PdsImportErrorRepository pdsImportErrorRepository;
    @Inject
    ExploitationRepository exploitationRepository;
    @Inject
    ValidatorUtils<PdsDto> validator;

    /**
     * Built with the MapStruct factory rather than injected; every method converts entity to DTO
     * and back through it.
     */
    PdsMapper mapper = Mappers.getMapper(PdsMapper.class);

    /**
     * Returns DTOs only for entries that were saved or found unchanged, in input order; rejected
     * entries appear only as stored import errors.
     */
    public List<PdsDto> importPdsList(List<PdsDto> pdsDtos) {
        List<PdsImportError> errorsToInsert = new ArrayList<>();

        // Collectors.toMap throws IllegalStateException if two exploitations share a code, which
        // would fail the whole import before any DTO is processed.
        Map<String, Exploitation> exploitationMap = exploitationRepository.findAll()
                .stream()
                .collect(Collectors.toMap(Exploitation::getCodeExploitation, exploitation -> exploitation));


        // The LinkedHashSet drops null and duplicate ids while keeping first-seen order, so each
        // id is queried and cleared once.
        var idPdsSet = pdsDtos.stream().map(PdsDto::getIdPds)
                .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));

        // Earlier errors for these ids are removed before new ones are written, so the error table
        // reflects only the latest attempt for each id.
        pdsImportErrorRepository.removeByIdPds(idPdsSet);

        var activePdsByIdPds = new HashMap<String, Pds>();
        // If the lookup returns several records for one idPds, the last one put into the map wins.
        findActivePdsByIds(idPdsSet).forEach(p -> activePdsByIdPds.put(p.getIdPds(), p));

        var importedPdsList = new ArrayList<ImportedPds>();

        for (PdsDto dto : pdsDtos) {
            try {
                // The default of 0 is applied before validation, so the validator sees 0 rather
                // than null for these ids.
                if (dto.getIdPds().startsWith("8") && dto.getPuissanceTransformateur() == null && dto.getLongueurConducteur() != null) {
                    dto.setPuissanceTransformateur(0L);
                }

                var validationErrors = validator.validate(dto);

                // The validator returns its messages as an Optional string; when present, the DTO
                // is recorded as an error and not saved.
                if (validationErrors.isPresent()) {
                    errorsToInsert.add(createNewPdsImportError(dto.getIdPds(), validationErrors.get()));
                }else {

                    // Thrown rather than recorded directly so it goes through the generic catch
                    // below like any other failure.
                    if (!exploitationMap.containsKey(dto.getExploitation())) {
                        throw new EntityNotFoundException(String.format("Exploitation %s introuvable", dto.getExploitation()));
                    }

                    var currentPds = activePdsByIdPds.get(dto.getIdPds());

                    var imported = savePds(dto, exploitationMap.get(dto.getExploitation()), currentPds);

                    // Updating the cache makes a later DTO with the same idPds in this batch
                    // compare against the record just saved; two entries with different start
                    // dates therefore chain, the second closing the first one's new record.
                    activePdsByIdPds.put(dto.getIdPds(), imported.getPds()); //update cache
                    importedPdsList.add(imported);
                }
            } catch (EJBException e) {
                // Exceptions raised through container calls arrive wrapped in EJBException; the
                // inner cause's message is stored when there is one.
                errorsToInsert.add(createNewPdsImportError(dto.getIdPds(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            } catch (Exception e) {
                errorsToInsert.add(createNewPdsImportError(dto.getIdPds(), e.getMessage()));
            }

        }

        // Errors whose message is null are dropped and never persisted.
        errorsToInsert.stream()
                .filter(error -> error.getError() != null)
                .forEach(error -> pdsImportErrorRepository.create(error));

        //retrieve the accesses for the unchanged pds to build the dtos
        Set<String> unchangedIdPds = importedPdsList.stream().filter(ImportedPds::isUnchanged).map(imported -> imported.getPds().getIdPds()).collect(Collectors.toSet());
        // One query covers all unchanged records, and accesses are grouped by access user id,
        // which the mapping below looks up by idPds; changed records skip this and return without
        // contract data.
        Map<String, List<Access>> accessesByIdPds = unchangedIdPds.isEmpty() ? Collections.emptyMap() :
                medinaAccessRepository.findAllByIdPdsWithSubscription(unchangedIdPds).stream().collect(Collectors.groupingBy(Access::getAccessUserId));

        return importedPdsList.stream().map(imported -> imported.isUnchanged() ?
                getPdsDto(imported.getPds(), findAccessAtDate(accessesByIdPds.get(imported.getPds().getIdPds()), imported.getPds().getDebutValidite()))
                : mapper.pdsToPdsDto(imported.getPds())).collect(Collectors.toList());

    }

    /**
     * Unlike the bulk path, the current record here comes from findByPdsId, and an unknown
     * exploitation code is thrown to the caller instead of being stored as an error.
     */
    public PdsDto importPds(PdsDto dto) {

        var exploitation = exploitationRepository.findByCodeExploitation(dto.getExploitation());

        if (exploitation.isEmpty()) {
            throw new EntityNotFoundException("Exploitation introuvable");
        }

        var currentPds = getCurrentPds(dto.getIdPds());

        return importPds(dto, exploitation.get(), currentPds);
    }


    /**
     * The access is looked up only when the record was unchanged; a created or overwritten record
     * is mapped without contract number or subscribed power.
     */
    public PdsDto importPds(PdsDto dto, Exploitation exploitation, Optional<Pds> currentPds) {

        var imported = savePds(dto, exploitation, currentPds.orElse(null));

        return imported.isUnchanged() ? getPdsDto(imported.getPds()) : mapper.pdsToPdsDto(imported.getPds());
    }

    /**
     * The new entity is forced to active with no termination date before comparison, so Pds.equals
     * compares the current record against an active version of the import.
     */
    private ImportedPds savePds(PdsDto dto, Exploitation exploitation, Pds currentPds) {
        var pds = mapper.pdsDtoToPds(dto);

        pds.setStatutPds(StatusPds.ACTIF.getValue());
        pds.setDateResiliationContrat(null);
        pds.setExploitation(exploitation);

        if (currentPds != null) {
            // When Pds.equals reports a match nothing is written and the existing entity is
            // returned flagged unchanged.
            if (currentPds.equals(pds)) {
                return new ImportedPds(currentPds, true);
            } else if (sameDate(currentPds.getDebutValidite(), pds.getDebutValidite())) {
                copyImportedFields(pds, currentPds);
                update(currentPds);
                return new ImportedPds(currentPds, false);
            } else {
                // Different or missing start dates close the current record, after which the new
                // one is created below.
                updateActivePdsFinValidite(currentPds, pds);
            }
        }

        create(pds);

        return new ImportedPds(pds, false);
    }

    /**
     * Compares to the millisecond; two null dates do not count as equal, so that case goes to the
     * closing branch.
     */
    private static boolean sameDate(Date d1, Date d2) {
        return d1 != null && d2 != null && d1.getTime() == d2.getTime();

    }

    /**
     * Copies the imported attributes onto the managed current entity so the following update
     * writes them to the existing row.
     */
    private static void copyImportedFields(Pds source, Pds target) {
        target.setExploitation(source.getExploitation());
        target.setBranchement(source.getBranchement());
        target.setTableau(source.getTableau());
        target.setInfoAdresse(source.getInfoAdresse());
        target.setAdresse_1(source.getAdresse_1());
        target.setAdresse_2(source.getAdresse_2());
        target.setAdresse_3(source.getAdresse_3());
        target.setAdresse_4(source.getAdresse_4());
        target.setQuartier(source.getQuartier());
        target.setCommune(source.getCommune());
        target.setPuissanceTransformateur(source.getPuissanceTransformateur());
        target.setTransfoAvantBranchement(source.isTransfoAvantBranchement());
        target.setTransformateurIntensite(source.isTransformateurIntensite());
        target.setLongueurConducteur(source.getLongueurConducteur());
        target.setDateResiliationContrat(source.getDateResiliationContrat());
        target.setTypeRaccordement(source.getTypeRaccordement());
        target.setCoefTanPhi(source.isCoefTanPhi());
        target.setPrimeMensuelRaccordement(source.getPrimeMensuelRaccordement());
        target.setPrimeMensuelTransformation(source.getPrimeMensuelTransformation());
        target.setDebutValidite(source.getDebutValidite());
        target.setFinValidite(source.getFinValidite());
        target.setStatutPds(source.getStatutPds());
    }

    /**
     * Each record triggers its own access query through getPdsDto.
     */
    public List<PdsDto> getList() {
        var pdsList = findAll();
        return pdsList.stream().map(this::getPdsDto).collect(Collectors.toList());
    }

    /**
     * Returns null when the id is unknown, whereas getByIdPds throws in the same situation.
     */
    public PdsDto getById(Long id) {
        var pds = findById(id);
        if (pds == null) return null;
        return getPdsDto(pds);
    }

    public Pds getByIdPds(String idPds) throws EntityNotFoundException {
        var pdsOptional = findByPdsId(idPds);
        if (pdsOptional.isEmpty()) {
            throw new EntityNotFoundException("PDS introuvable pour l'identifiant : " + idPds);
        }
        return pdsOptional.get();
    }

    public void deletePds(Long id) {
        var pds = findById(id);
        if (pds == null) {
            throw new EntityNotFoundException();
        }
        remove(pds);
    }

    public List<CtPdsImportErrorDto> getAllPdsErrors() {
        return pdsImportErrorRepository.findAll().stream().map(mapper::toCtPdsImportErrorDto).collect(Collectors.toList());
    }

    /**
     * The lazy subscription is initialized inside the transaction so the caller can read it after
     * the method returns; null is returned when no access matches the date.
     */
    @Transactional
    public Subscription getSubscription(String idPds, Date dateReleve) {
        var medinaAccess = medinaAccessRepository.findByIdPds(idPds, dateReleve);
        if (medinaAccess == null) return null;
        Hibernate.initialize(medinaAccess.getSubscription());
        return medinaAccess.getSubscription();
    }

    /**
     * The current record ends one calendar day before the new start, keeping the time of day: a
     * new record starting on the 1st of a month closes the old one on the last day of the previous
     * month. A null new start date makes setTime throw, which the bulk loop records as an error.
     */
    private void updateActivePdsFinValidite(Pds currentPds, Pds newPds) {
        Date newPdsStartDate = newPds.getDebutValidite();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newPdsStartDate);
        calendar.add(Calendar.DATE, -1);
        Date newPdsEndDate = calendar.getTime();

        // Set the calculated end date to the current PDS
        currentPds.setFinValidite(newPdsEndDate);
        currentPds.setStatutPds(StatusPds.INACTIF.getValue());

        update(currentPds);
    }

    /**
     * Fills the start date only from a POSE reading and only when none is set, so an existing
     * start date is never overwritten.
     */
    public void updatePdsDateValidite(Pds pds, Releve releve) {
        if (releve.getNatureReleve() == NatureReleve.POSE && pds.getDebutValidite() == null) {
            pds.setDebutValidite(releve.getDateReleve());
            update(pds);
        }
    }

    private Optional<Pds> getCurrentPds(String idPds) {
        return findByPdsId(idPds);
    }

    /**
     * Uses the record's start date to pick the access, costing one query per call.
     */
    private PdsDto getPdsDto(Pds pds) {
        return getPdsDto(pds, medinaAccessRepository.findByIdPds(pds.getIdPds(), pds.getDebutValidite()));
    }

    /**
     * Contract number and subscribed power come from the access's subscription; a null access
     * leaves both unset on the DTO.
     */
    private PdsDto getPdsDto(Pds pds, Access medinaAccess) {
        var pdsDto = mapper.pdsToPdsDto(pds);

        if (medinaAccess != null) {
            pdsDto.setNumContrat(medinaAccess.getSubscription().getCode());
            pdsDto.setCfPuissanceSouscrite((Double) medinaAccess.getSubscription().getCfValue(CustomFieldsSubscription.PUISSANCE_RESERVEE.getCode()));
        }
        return pdsDto;
    }

    /**
     * Picks the first access whose period covers the date, both bounds inclusive and a null end
     * meaning open-ended; with start 1000 and end 2000, a time of 2000 matches and 2001 does not.
     */
    private static Access findAccessAtDate(List<Access> accesses, Date date) {

        if (accesses == null || date == null) {
            return null;
        }

        long time = date.getTime();
        return accesses.stream()
                .filter(a -> a.getStartDate() != null
                        && a.getStartDate().getTime() <= time
                        && (a.getEndDate() == null || a.getEndDate().getTime() >= time))
                .findFirst()
                .orElse(null);
    }

    /**
     * Pairs the saved or kept entity with a flag telling whether savePds left it untouched; Lombok
     * generates the getters used by the import methods.
     */
    @Data
    private static final class ImportedPds {
        private final Pds pds;
        private final boolean unchanged;

        public ImportedPds(Pds pds, boolean unchanged) {
            this.pds = pds;
            this.unchanged = unchanged;
        }

    }


    /**
     * Stamped with the current time at creation.
     */
    private PdsImportError createNewPdsImportError(String idPds, String error) {
        return PdsImportError.builder().idPds(idPds).error(error).date(new Date()).build();
    }


}
