/*
 * Imports, reads and repairs meter relèves and estimates consumption from them, on top of the
 * inherited ReleveRepository queries. The single-DTO creation path commits each step separately.
 * The batch import path resolves compteurs, pds and already stored relèves in bulk first, then
 * writes each DTO in its own transaction through the shared UserTransaction, and collects failures
 * as import errors. The FACTURE repair path reassigns relèves batch by batch to the compteur whose
 * EA BASE index is closest. Read methods initialize lazy collections inside the transaction. The
 * estimation methods derive estimated Conso objects from past consumption, seasonal coefficients
 * or average consumption tables.
 */
package org.cyberix.service;

import eec.epi.Utils;
import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;
import eec.epi.dto.releve.CreateAllRelevesDto;
import eec.epi.dto.releve.MesureDto;
import eec.epi.dto.releve.ReleveDto;
import eec.epi.dto.releve.ReleveKeysDto;
import eec.epi.validator.ValidatorUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;
import javax.transaction.Status;
import javax.transaction.Transactional;
import javax.transaction.UserTransaction;

import org.hibernate.Hibernate;
import org.joda.time.LocalDate;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.mapper.ReleveMapper;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.conso.MoyenneConso;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.releve.ReleveImportError;
import org.cyberix.repository.ReleveRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactions are bean-managed, so the batch methods begin and commit utx themselves, one
 * transaction per DTO or per batch, and a failing item rolls back only its own writes.
 */
@Stateless
@TransactionManagement(TransactionManagementType.BEAN)
public class EpiReleveService extends ReleveRepository {

    /**
     * Half-width in days of the window around a FACTURE relève date in which reference relèves of
     * the same pds are searched.
     */
    private static final int RECHERCHE_COMPTEUR_FENETRE_JOURS = 45;

    /**
     * Number of relève ids handled per transaction by reassignAllFactureReleves.
     */
    private static final int REASSIGN_FACTURE_BATCH_SIZE = 200;

    private static final Logger log = LoggerFactory.getLogger(EpiReleveService.class);

    @Inject
    private EpiReleveImportErrorService epiReleveImportErrorService;

    @Inject
    private EpiMesureService epiMesureService;

    @Inject
    private EpiPdsService epiPdsService;

    @Inject
    private EpiCompteurService epiCompteurService;

    @Inject
    private EpiConsoService epiConsoService;

    @Inject
    private EpiMoyenneConsoService epiMoyenneConsoService;

    @Inject
    private EpiCoeffSaisonnierService epiCoeffSaisonnierService;

    @Inject
    private ValidatorUtils<ReleveDto> validator;

    /**
     * Shared by createAllReleves, its helpers and the FACTURE reassignment. Each use is begin,
     * work, commit, with rollbackQuietly or an explicit rollback when something fails in between.
     */
    @Resource
    private UserTransaction utx;

    /**
     * A relève with the same date, compteur, idPds, origine and nature as the DTO may already
     * exist; in that case only the DTO mesures it lacks are added and the existing relève is
     * returned. Otherwise a new relève is created. The relève, its mesures and the pds validity
     * date are committed in three separate steps.
     */
    public Releve createReleve(final ReleveDto releveDto) throws EntityNotFoundException {
        log.debug("DEBUG >>> Create releve with data: {}", releveDto);
        // Control before creating
        // @formatter:off
        var rel = findByDateAndCompteurWithFetch(
                releveDto.getDateReleveAsDate(),
                epiCompteurService.getByNumCompteur(releveDto.getNumCompteur())
            ).stream()
            .filter(r ->
                r.getPds().getIdPds().equals(releveDto.getIdPds()) &&
                r.getOrigineReleve().name().equals(releveDto.getOrigineReleve()) &&
                r.getNatureReleve().name().equals(releveDto.getNatureReleve())
            )
            .findAny();
        // @formatter:on
        if (rel.isPresent()) {
            // Look for Mesures to add in this Releve
            Set<MesureDto> toAdd = new HashSet<>();
            // Mesures match on the concatenated nature and poste names, for example EA and BASE
            // give "EABASE". Each DTO mesure whose pair is absent from the existing relève is
            // queued for creation.
            for (MesureDto mesureDto : releveDto.getDonneesMesures()) {
                // @formatter:off
                var mesure = rel.get().getMesures()
                    .stream()
                    .filter(m -> (m.getNatureMesure().name() + m.getPosteHorosaisonnier().name()).equals(mesureDto.getNatureMesure() + mesureDto.getPosteHorosaisonnier()))
                    .findAny();
                // @formatter:on
                if (mesure.isEmpty()) {
                    toAdd.add(mesureDto);
                }
            }
            // When every DTO mesure already exists, nothing is written and the stored relève is
            // returned as is.
            if (!toAdd.isEmpty()) {
                epiMesureService.createAllMesures(toAdd, rel.get());
                epiMesureService.commit();
            }
            return rel.get();
        }
        // No matching relève exists, so a new one is mapped from the DTO, linked to its pds and
        // compteur, and forced to VALIDE whatever the DTO said.
        Releve releve = ReleveMapper.INSTANCE.toEntity(releveDto);
        Pds pds = epiPdsService.getByIdPds(releveDto.getIdPds());
        releve.setPds(pds);
        releve.setCompteur(epiCompteurService.getByNumCompteur(releveDto.getNumCompteur()));
        releve.setStatut(StatutReleve.VALIDE);
        create(releve);
        // The relève is committed before its mesures are created, so the mesures attach to an
        // already persisted relève.
        commit();
        log.debug("DEBUG >>> Releve with id: {} created successfully", releve.getId());
        epiMesureService.createAllMesures(releveDto.getDonneesMesures(), releve);
        epiMesureService.commit();
        // The pds validity date is refreshed only on this creation path, never when mesures are
        // merged into an existing relève.
        epiPdsService.updatePdsDateValidite(pds, releve);
        epiPdsService.commit();
        log.debug("Releve with id: {} and associated mesures created successfully", releve.getId());
        return releve;
    }

    /**
     * Creates a new Releve along with its associated Mesures within a single transaction.
     * <p>
     * If the transaction fails, an exception is thrown to keep consistency.
     *
     * @param releve  the Releve object to be created
     * @param mesures the list of Mesures associated with the Releve
     * @throws RuntimeException if the transaction fails
     */
    @Transactional
    public void createReleve(Releve releve, List<Mesure> mesures) {
        // Any failure while creating the relève or its mesures is logged and rethrown as one
        // RuntimeException that keeps the original as its cause.
        try {
            // Create Releve
            log.debug("DEBUG >>> Create releve with data: {}", releve);
            // Status is forced to VALIDE, overriding whatever the caller set on the entity.
            releve.setStatut(StatutReleve.VALIDE);
            create(releve);
            log.debug("DEBUG >>> Releve with id: {} created successfully", releve.getId());
            // Create associated Mesures
            epiMesureService.createAllMesures(mesures, releve);
            log.debug("Releve with id: {} and associated mesures created successfully", releve.getId());

        } catch (Exception e) {
            log.error("Échec de la transaction", e);
            throw new RuntimeException("Erreur lors de la création du relevé", e);
        }
    }

    /**
     * Removes a Releve.
     *
     * @param releve the Releve object to remove
     */
    @Transactional
    public void removeReleve(Releve releve) {
        super.remove(releve);
    }

    /**
     * Bulk lookups run first: compteur ids by trimmed number, active pds ids by idPds, and
     * existing relèves with their mesure keys over the batch's date range. Previous import errors
     * for the batch are then deleted. Each DTO is processed in its own transaction. The result
     * lists the keys of DTOs that produced or extended a relève, and the keys of DTOs recorded as
     * errors.
     */
    public CreateAllRelevesDto createAllReleves(List<ReleveDto> releveDtos) {
        long batchStart = System.nanoTime();
        List<ReleveKeysDto> createdReleves = new ArrayList<>();
        List<ReleveImportError> releveImportErrorList = new ArrayList<>();

        Map<String, Long> compteurIdByNum = new HashMap<>();
        for (Compteur compteur : epiCompteurService.findAllByNumCompteursTrimmed(releveDtos.stream().map(ReleveDto::getNumCompteur)
                .filter(Objects::nonNull).map(String::trim).distinct().collect(Collectors.toList()))) {
            // Numbers are trimmed both in the query and in the map key, so " 123 " in a DTO finds
            // compteur "123". When two compteurs trim to the same number, putIfAbsent keeps the
            // first one returned.
            compteurIdByNum.putIfAbsent(compteur.getNumCompteur().trim(), compteur.getId());
        }
        Map<String, Long> pdsIdByIdPds = new HashMap<>();
        List<String> idPdsList = releveDtos.stream().map(ReleveDto::getIdPds).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        // The pds query is skipped when no DTO carries an idPds. Such DTOs fail later with "Pds
        // with idPds ... not found" if they need a new relève.
        if (!idPdsList.isEmpty()) {
            for (Pds pds : epiPdsService.findActivePdsByIds(idPdsList)) {
                pdsIdByIdPds.put(pds.getIdPds(), pds.getId());
            }
        }
        // Both maps use existingKey as their key. Preloading fills them first, then each relève
        // created in this batch is added, so later DTOs see earlier ones.
        Map<String, Long> existingIdByKey = new HashMap<>();
        Map<String, Set<String>> existingMesureKeysByKey = new HashMap<>();
        preloadExistingReleves(releveDtos, compteurIdByNum, existingIdByKey, existingMesureKeysByKey);
        removePreviousImportErrors(releveDtos);
        // Detaches everything loaded by the lookups. From here on, relèves, compteurs and pds are
        // referenced by id only.
        getEntityManager().clear();

        for (ReleveDto dto : releveDtos) {
            try {
                // DI HTA enrichment runs before validation, so the derived ER and PA mesures are
                // validated along with the EA one.
                populateMesureForDIHTA(dto);
                Optional<String> invalidFields = validator.validate(dto);
                if (invalidFields.isPresent()) {
                    log.error("ERROR >>> Relève invalide : {} cause : {}", dto, invalidFields.get());
                    releveImportErrorList.add(epiReleveImportErrorService.buildImportError(dto.getIdOrigine(), dto.getOrigineReleve(), invalidFields.get()));
                    continue;
                }
                Date dateReleve = dto.getDateReleveAsDate();
                // A DTO without a date or a compteur number is handled like an unknown compteur:
                // it is recorded as an import error instead of throwing.
                Long compteurId = dateReleve == null || dto.getNumCompteur() == null ? null : compteurIdByNum.get(dto.getNumCompteur().trim());
                if (compteurId == null) {
                    releveImportErrorList.add(
                            epiReleveImportErrorService.buildImportError(dto.getIdOrigine(), dto.getOrigineReleve(), "Compteur with numCompteur: " + dto.getNumCompteur() + " not found"));
                    continue;
                }
                // existingKey reduces the date to a calendar day, so two DTOs at different times
                // of the same day resolve to the same relève.
                String key = existingKey(compteurId, dateReleve, dto.getIdPds(), dto.getOrigineReleve(), dto.getNatureReleve());
                Long existingId = existingIdByKey.get(key);
                if (existingId != null) {
                    // The known mesure keys are passed, or an empty set when none were recorded,
                    // in which case every DTO mesure is added.
                    appendMissingMesures(existingId, existingMesureKeysByKey.getOrDefault(key, Collections.emptySet()), dto);
                } else {
                    // The pds must be active and resolved only when a new relève has to be
                    // created. Appending mesures to an existing relève does not look at
                    // pdsIdByIdPds.
                    Long pdsId = pdsIdByIdPds.get(dto.getIdPds());
                    if (pdsId == null) {
                        releveImportErrorList.add(
                                epiReleveImportErrorService.buildImportError(dto.getIdOrigine(), dto.getOrigineReleve(), "Pds with idPds: " + dto.getIdPds() + " not found"));
                        continue;
                    }
                    // Later DTOs of the same batch find the relève just persisted.
                    existingIdByKey.put(key, persistNewReleve(dto, compteurId, pdsId));
                    // The new relève's mesure keys are recorded, so a later DTO with the same key
                    // adds only the mesures this one did not carry.
                    existingMesureKeysByKey.put(key, dto.getDonneesMesures().stream().map(md -> md.getNatureMesure() + md.getPosteHorosaisonnier()).collect(Collectors.toSet()));
                }
                // Reported as created whether the DTO made a new relève, added mesures to an
                // existing one or added nothing.
                createdReleves.add(new ReleveKeysDto(dto.getIdOrigine(), dto.getOrigineReleve()));
            } catch (Exception e) {
                // The cause's message is preferred because wrapped exceptions carry the underlying
                // one there. The rollback undoes only this DTO's open transaction; earlier DTOs
                // stay committed.
                String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                rollbackQuietly();
                log.error("ERROR >>> Échec de la création de la relève : {} cause : {}", dto, errorMessage);
                releveImportErrorList.add(epiReleveImportErrorService.buildImportError(dto.getIdOrigine(), dto.getOrigineReleve(), errorMessage));
            }
        }
        // All collected errors are saved together. The returned keys are built from the error list
        // even when saving them fails.
        List<ReleveKeysDto> failedReleveIds = saveImportErrors(releveImportErrorList);
        log.info("INFO >>> Import relèves : {} reçues, {} créées, {} en erreur en {} ms", releveDtos.size(), createdReleves.size(), failedReleveIds.size(),
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - batchStart));
        return new CreateAllRelevesDto(createdReleves, failedReleveIds);
    }

    /**
     * Loads in one query every relève of the resolved compteurs from the start of the earliest DTO
     * day to the last millisecond of the latest DTO day. For example, DTO dates on days 3 and 7 of
     * a month give day 3 at 00:00:00.000 to day 7 at 23:59:59.999. Relèves lacking a compteur,
     * pds, origine or nature are skipped because no key can be built for them.
     */
    private void preloadExistingReleves(List<ReleveDto> releveDtos, Map<String, Long> compteurIdByNum, Map<String, Long> existingIdByKey, Map<String, Set<String>> existingMesureKeysByKey) {
        // With no compteur resolved, no DTO can match a stored relève, so nothing is loaded.
        if (compteurIdByNum.isEmpty()) {
            return;
        }
        Date minDate = null;
        Date maxDate = null;
        for (ReleveDto dto : releveDtos) {
            Date d = dto.getDateReleveAsDate();
            if (d == null) {
                continue;
            }
            if (minDate == null || d.before(minDate)) {
                minDate = d;
            }
            if (maxDate == null || d.after(maxDate)) {
                maxDate = d;
            }
        }
        // Every DTO date was null, so there is no range to query.
        if (minDate == null) {
            return;
        }
        Date from = new LocalDate(minDate).toDateTimeAtStartOfDay().toDate();
        // Until the end of the day
        Date to = new LocalDate(maxDate).plusDays(1).toDateTimeAtStartOfDay().minusMillis(1).toDate();
        for (Releve releve : findByCompteurIdsAndDateRange(new HashSet<>(compteurIdByNum.values()), from, to)) {
            if (releve.getCompteur() == null || releve.getPds() == null || releve.getOrigineReleve() == null || releve.getNatureReleve() == null) {
                continue;
            }
            String key = existingKey(releve.getCompteur().getId(), releve.getDateReleve(), releve.getPds().getIdPds(), releve.getOrigineReleve().name(), releve.getNatureReleve().name());
            // When several stored relèves share a key, the first id returned is kept, but the
            // mesure keys of all of them are merged into one set.
            existingIdByKey.putIfAbsent(key, releve.getId());
            existingMesureKeysByKey.computeIfAbsent(key, k -> new HashSet<>())
                    .addAll(releve.getMesures().stream().map(m -> m.getNatureMesure().name() + m.getPosteHorosaisonnier().name()).collect(Collectors.toSet()));
        }
    }

    /**
     * Adds, in its own transaction, the DTO mesures whose nature plus poste is not already in
     * existingMesureKeys. If every mesure is present, no transaction is opened.
     */
    private void appendMissingMesures(Long existingReleveId, Set<String> existingMesureKeys, ReleveDto dto) throws Exception {
        List<MesureDto> toAdd = dto.getDonneesMesures().stream()
                .filter(md -> !existingMesureKeys.contains(md.getNatureMesure() + md.getPosteHorosaisonnier()))
                .collect(Collectors.toList());
        if (toAdd.isEmpty()) {
            return;
        }
        utx.begin();
        // getReference yields a proxy by id without loading the relève, which is needed because
        // the preloaded entities were detached by the earlier clear.
        Releve releveRef = getEntityManager().getReference(Releve.class, existingReleveId);
        epiMesureService.createAllMesuresFromDtos(toAdd, releveRef);
        utx.commit();
    }

    /**
     * Creates the relève and all its DTO mesures in one transaction and returns the id assigned on
     * persist.
     */
    private Long persistNewReleve(ReleveDto dto, Long compteurId, Long pdsId) throws Exception {
        utx.begin();
        final boolean isPose = NatureReleve.POSE.name().equals(dto.getNatureReleve());
        // A POSE relève needs the fully loaded pds because its validity date is updated below. For
        // other natures a reference proxy is enough to set the link.
        Pds pds = isPose ? getEntityManager().find(Pds.class, pdsId) : getEntityManager().getReference(Pds.class, pdsId);
        Releve releve = ReleveMapper.INSTANCE.toEntity(dto);
        releve.setPds(pds);
        releve.setCompteur(getEntityManager().getReference(Compteur.class, compteurId));
        releve.setStatut(StatutReleve.VALIDE);
        create(releve);
        epiMesureService.createAllMesuresFromDtos(dto.getDonneesMesures(), releve);
        // find returns null for a missing pds, in which case the relève is still created but the
        // validity date update is skipped.
        if (isPose && pds != null) {
            epiPdsService.updatePdsDateValidite(pds, releve);
        }
        utx.commit();
        return releve.getId();
    }

    /**
     * Deletes stored import errors matching both the idOrigine and the origine of a batch DTO. The
     * lookup filters by idOrigine only, and the "idOrigine|origine" key then narrows it: DTO (A,
     * DI) removes error (A, DI) but keeps (A, FACTURE). Failures are logged and rolled back
     * without stopping the import.
     */
    private void removePreviousImportErrors(List<ReleveDto> releveDtos) {
        Set<String> keys = releveDtos.stream().filter(dto -> dto.getIdOrigine() != null)
                .map(dto -> dto.getIdOrigine() + "|" + dto.getOrigineReleve()).collect(Collectors.toSet());
        List<String> idOrigines = releveDtos.stream().map(ReleveDto::getIdOrigine).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (idOrigines.isEmpty()) {
            return;
        }
        try {
            List<Long> idsToDelete = epiReleveImportErrorService.findByIdOrigines(idOrigines).stream()
                    .filter(error -> keys.contains(error.getIdOrigine() + "|" + error.getOrigine()))
                    .map(BaseEntity::getId)
                    .collect(Collectors.toList());
            if (idsToDelete.isEmpty()) {
                return;
            }
            utx.begin();
            epiReleveImportErrorService.deleteByIds(idsToDelete);
            utx.commit();
        } catch (Exception e) {
            log.error("ERROR >>> Échec de la suppression des précédentes erreurs d'import de relève", e);
            rollbackQuietly();
        }
    }

    /**
     * Persists all errors in one transaction. On failure the errors are lost but their keys are
     * still returned, so callers still see which DTOs failed.
     */
    private List<ReleveKeysDto> saveImportErrors(List<ReleveImportError> errors) {
        if (errors.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            utx.begin();
            epiReleveImportErrorService.saveAll(errors);
            utx.commit();
        } catch (Exception e) {
            log.error("ERROR >>> Échec de l'enregistrement des erreurs d'import de relève", e);
            rollbackQuietly();
        }
        return errors.stream().map(error -> new ReleveKeysDto(error.getIdOrigine(), error.getOrigine())).collect(Collectors.toList());
    }

    /**
     * Rolls back only when utx reports some transaction state other than none. Rollback failures
     * are logged and swallowed, so the calling loop goes on with the next item.
     */
    private void rollbackQuietly() {
        try {
            if (utx.getStatus() != Status.STATUS_NO_TRANSACTION) {
                utx.rollback();
            }
        } catch (Exception e) {
            log.error("ERROR >>> Échec du rollback", e);
        }
    }

    /**
     * For example, compteur 12, pds P1, origine DI and some nature N give "12|<ISO day>|P1|DI|N".
     * The joda LocalDate drops the time of day, using the default time zone.
     */
    private String existingKey(Long compteurId, Date dateReleve, String idPds, String origine, String nature) {
        return compteurId + "|" + new LocalDate(dateReleve) + "|" + idPds + "|" + origine + "|" + nature;
    }

    // Derives the ER and PA mesures from the single EA mesure of a DI HTA releve
    private void populateMesureForDIHTA(ReleveDto r) {
        // Only relèves of origine DI are enriched; all others are left untouched.
        if (!"DI".equals(r.getOrigineReleve())) {
            return;
        }
        // Applies only to HTA relèves carrying exactly one mesure, and only when that mesure is
        // EA. The derived mesures are built from the EA mesure with the given nature and appended
        // in place, so the DTO's mesure list must be modifiable.
        if ("HTA".equals(r.getTypeEnergie()) && r.getDonneesMesures().size() == 1
                && r.getDonneesMesures().stream().findFirst().get().getNatureMesure().equals(NatureMesure.EA.name())) {
            // @formatter:off
            MesureDto ea = r.getDonneesMesures().stream().findFirst().get();
            if (r.getDonneesMesures().stream().filter(m -> m.getNatureMesure().equals(NatureMesure.ER.name())).findAny().isEmpty()) {
                r.getDonneesMesures().add(new MesureDto(ea, NatureMesure.ER));
            }
            if (r.getDonneesMesures().stream().filter(m-> m.getNatureMesure().equals(NatureMesure.PA.name())).findAny().isEmpty()) {
                r.getDonneesMesures().add(new MesureDto(ea, NatureMesure.PA));
                // @formatter:on
            }
        }
    }

    public ReleveDto findByIdDto(Long id) {
        // When no relève has this id, null is passed on to the mapper.
        var releve = findByIdWithFetch(id).orElse(null);
        return convertToDto(releve);
    }

    public ReleveDto convertToDto(Releve releve) {
        return ReleveMapper.INSTANCE.toDto(releve);
    }

    public List<ReleveDto> findAllDto() {
        return findAll().stream().map(ReleveMapper.INSTANCE::toDto).collect(Collectors.toList());
    }

    /**
     * Find the previous releve for a given current releve.
     * If several previous releves exist, one with a calculated reference status is returned,
     * otherwise the first one.
     *
     * @param currentReleve The current releve to find the previous releve for.
     * @return The selected previous releve or null if none found.
     */
    @Transactional
    public Releve findPreviousReleve(Releve currentReleve) {
        // Which candidates count as latest is decided by the repository query; only the choice
        // among them happens here.
        List<Releve> lstReleve = findLatestReleveByCompteurAndTypeEnergie(currentReleve);
        if (lstReleve.isEmpty()) {
            return null;
        }
        Releve releve = null;
        if (lstReleve.size() == 1) {
            releve = lstReleve.get(0);
        } else {
            // With several candidates, any one whose status is a calculated reference wins;
            // otherwise the first in query order is taken.
            releve = lstReleve.stream().filter(r -> r.getStatut().isCalculatedReference()).findAny().orElse(lstReleve.get(0));
        }
        // The consos of every mesure are loaded while the transaction is open, so callers can read
        // them after it ends.
        releve.getMesures().forEach(mesure -> {
            Hibernate.initialize(mesure.getCurrentConsos());
            Hibernate.initialize(mesure.getPreviousConsos());
        });

        return releve;
    }


    /**
     * Uses the same selection rule as findPreviousReleve, but reloads the chosen relève by id with
     * its mesures fetched instead of initializing collections. An empty list gives null.
     */
    @Transactional
    public Releve findPreviousReleveWithMesures(List<Releve> previousReleves) {

        if (previousReleves.isEmpty()) {
            return null;
        }
        Releve previousReleve = previousReleves.size() == 1
 ? previousReleves.get(0)
 : previousReleves.stream()
                                                                                                                                          .filter(releve -> releve.getStatut().isCalculatedReference())
                                                                                                                                          .findAny()
                                                                                                                                          .orElse(previousReleves.get(0));

        return findByIdWithFetchMesures(previousReleve.getId());
    }

    @Override
    @Transactional
    public List<Releve> findAllByStatut(StatutReleve statutReleve) {
        // Mesures, their current and previous consos and the compteur are initialized so the list
        // can be used outside the transaction.
        List<Releve> releves = super.findAllByStatut(statutReleve);
        for (Releve releve : releves) {
            Hibernate.initialize(releve.getMesures());
            for (Mesure mesure : releve.getMesures()) {
                Hibernate.initialize(mesure.getCurrentConsos());
                Hibernate.initialize(mesure.getPreviousConsos());
            }
            Hibernate.initialize(releve.getCompteur());
        }
        return releves;
    }

    @Override
    @Transactional
    public List<Releve> findAllBySubscriptionIdAndDateReleveBetween(Long subscriptionId, Date startDate, Date endDate) {
        // initializeListReleve loads mesures, their consos, the compteur and the pds of each
        // relève.
        List<Releve> releves = super.findAllBySubscriptionIdAndDateReleveBetween(subscriptionId, startDate, endDate);
        initializeListReleve(releves);
        return releves;
    }

    @Override
    @Transactional
    public List<Releve> findAllByStatutAndBillingCycleAndEndDate(StatutReleve statutReleve, Long billingCycleId, Date endDate) {
        List<Releve> releves = super.findAllByStatutAndBillingCycleAndEndDate(statutReleve, billingCycleId, endDate);
        initializeListReleve(releves);
        return releves;
    }

    @Transactional
    public Map<Compteur, List<Releve>> findRelevesToProcessByCompteur(Subscription billingSubscription, Date endDate) {
        List<Releve> releves = findRelevesToProcess(billingSubscription, endDate);
        log.debug("DEBUG >>> Found {} releves to process.", releves.size());
        initializeListReleve(releves);
        // groupingBy relies on the equality of Compteur instances to build one list per compteur.
        Map<Compteur, List<Releve>> mappedReleves = releves.stream().collect(Collectors.groupingBy(Releve::getCompteur));
        log.debug("DEBUG >>> Mapped releves by compteur into Map of size {}", mappedReleves.size());
        return mappedReleves;
    }

    @Transactional
    public Map<Compteur, List<Releve>> findHTARelevesToProcessByCompteur(Subscription billingSubscription, Date endDate) {
        // Unlike the non-HTA variant, nothing is initialized here beyond what the query itself
        // fetches.
        List<Releve> releves = findHTARelevesToProcess(billingSubscription, endDate);
        log.debug("DEBUG >>> Found {} HTA releves to process.", releves.size());
        return releves.stream().collect(Collectors.groupingBy(Releve::getCompteur));
    }

    @Transactional
    public Map<Compteur, List<Releve>> findRelevesToProcessWithMesuresByCompteur(Subscription billingSubscription, Date endDate) {
        // Mesures, compteur and pds are initialized, but not the consos of the mesures.
        List<Releve> releves = findRelevesToProcess(billingSubscription, endDate);
        for (Releve releve : releves) {
            Hibernate.initialize(releve.getMesures());
            Hibernate.initialize(releve.getCompteur());
            Hibernate.initialize(releve.getPds());
        }
        return releves.stream().collect(Collectors.groupingBy(Releve::getCompteur));
    }

    /**
     * Processes every VALIDE FACTURE relève id in slices of 200, each in its own transaction. For
     * example, 450 ids give the slices 0–199, 200–399 and 400–449. A failing slice is logged and
     * skipped while the others still commit. Returns how many relèves changed compteur.
     */
    public int reassignAllFactureReleves() {
        List<Long> allIds = findIdsByOrigineAndStatut(OrigineReleve.FACTURE, StatutReleve.VALIDE);
        int reassigned = 0;
        for (int start = 0; start < allIds.size(); start += REASSIGN_FACTURE_BATCH_SIZE) {
            List<Long> batchIds = allIds.subList(start, Math.min(start + REASSIGN_FACTURE_BATCH_SIZE, allIds.size()));
            try {
                reassigned += reassignFactureRelevesBatch(batchIds);
            } catch (Exception e) {
                log.error("ERROR >>> Échec de la correction du compteur pour le lot de relèves FACTURE {}", batchIds, e);
            }
        }
        log.info("INFO >>> Correction compteurs relèves FACTURE : {} relève(s) réaffectée(s) sur {} traitée(s)", reassigned, allIds.size());
        return reassigned;
    }

    /**
     * Moves each relève of the batch that has a compteur to the best matching compteur when it
     * differs from the current one. The flush sends the updates before commit. The finally clear
     * empties the persistence context after commit or rollback, so the next batch starts with
     * nothing loaded. Failures are rethrown to the loop.
     */
    private int reassignFactureRelevesBatch(List<Long> batchIds) throws Exception {
        int reassigned = 0;
        utx.begin();
        try {
            List<Releve> facturesReleves = findByIdsWithFetch(batchIds);
            initializeReleveMesures(facturesReleves);
            for (Releve factureReleve : facturesReleves) {
                if (factureReleve.getCompteur() == null) {
                    continue;
                }
                Compteur bestCompteur = findBestCompteurForReleve(factureReleve);
                if (bestCompteur != null && !bestCompteur.getId().equals(factureReleve.getCompteur().getId())) {
                    log.warn("WARNING >>> Relève FACTURE id={} réaffectée du compteur {} vers le compteur {} (rapprochement mesure EA)",
                            factureReleve.getId(), factureReleve.getCompteur().getNumCompteur(), bestCompteur.getNumCompteur());
                    factureReleve.setCompteur(bestCompteur);
                    update(factureReleve);
                    reassigned++;
                }
            }
            getEntityManager().flush();
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception rollbackEx) {
                log.error("ERROR >>> Échec du rollback du lot de relèves FACTURE", rollbackEx);
            }
            throw e;
        } finally {
            getEntityManager().clear();
        }
        return reassigned;
    }

    /**
     * References are relèves of the same pds and energy type within 45 days either side. For each
     * compteur, the reference closest in date is kept, and the compteur whose EA BASE index is
     * nearest to the FACTURE's wins. The current compteur is the baseline and is replaced only by
     * a strictly smaller difference. Example: FACTURE 5000, current reference 4700 (diff 300),
     * another compteur 4980 (diff 20) gives the other compteur. Returns null when the FACTURE has
     * no EA BASE value.
     */
    private Compteur findBestCompteurForReleve(Releve factureReleve) {
        Integer eaFacture = getEaBase(factureReleve);
        if (eaFacture == null) {
            return null;
        }

        Date dateReleve = factureReleve.getDateReleve();
        Date dateFrom = Utils.addDayToDate(dateReleve, -RECHERCHE_COMPTEUR_FENETRE_JOURS);
        Date dateTo = Utils.addDayToDate(dateReleve, RECHERCHE_COMPTEUR_FENETRE_JOURS);

        List<Releve> references = findByPdsAndTypeEnergie(factureReleve.getPds(), factureReleve.getTypeEnergie(), dateFrom, dateTo);
        initializeReleveMesures(references);

        Map<Long, Releve> closestByCompteur = new LinkedHashMap<>();
        for (Releve reference : references) {
            // The FACTURE itself and references without a compteur or an EA BASE value cannot
            // serve for comparison.
            if (reference.getId().equals(factureReleve.getId()) || reference.getCompteur() == null || getEaBase(reference) == null) {
                continue;
            }
            Long compteurId = reference.getCompteur().getId();
            Releve current = closestByCompteur.get(compteurId);
            // On equal date distance, the reference seen first for that compteur is kept.
            if (current == null || dateDistance(reference, factureReleve) < dateDistance(current, factureReleve)) {
                closestByCompteur.put(compteurId, reference);
            }
        }

        Compteur currentCompteur = factureReleve.getCompteur();
        Releve currentRef = currentCompteur == null ? null : closestByCompteur.get(currentCompteur.getId());
        Compteur best = currentCompteur;
        // With no reference on the current compteur, bestDiff starts at Long.MAX_VALUE, so any
        // other compteur with a reference wins. Widening to long before subtracting keeps the
        // difference from overflowing int.
        long bestDiff = currentRef == null ? Long.MAX_VALUE : Math.abs((long) getEaBase(currentRef).intValue() - eaFacture.intValue());

        for (Releve reference : closestByCompteur.values()) {
            if (currentCompteur != null && reference.getCompteur().getId().equals(currentCompteur.getId())) {
                continue;
            }
            long diff = Math.abs((long) getEaBase(reference).intValue() - eaFacture.intValue());
            if (diff < bestDiff) {
                bestDiff = diff;
                best = reference.getCompteur();
            }
        }

        return best;
    }

    private long dateDistance(Releve releve, Releve reference) {
        // Absolute distance in milliseconds, so references before and after the FACTURE are
        // weighed alike.
        return Math.abs(releve.getDateReleve().getTime() - reference.getDateReleve().getTime());
    }

    private void initializeReleveMesures(List<Releve> releves) {
        for (Releve releve : releves) {
            Hibernate.initialize(releve.getMesures());
        }
    }

    /**
     * Returns the effective value of the first EA BASE mesure that has one, or null when there is
     * none or the mesure list is null.
     */
    private Integer getEaBase(Releve releve) {
        if (releve.getMesures() == null) {
            return null;
        }
        return releve.getMesures().stream()
                .filter(mesure -> mesure.getNatureMesure() == NatureMesure.EA && mesure.getPosteHorosaisonnier() == PosteHorosaisonnier.BASE)
                .map(Mesure::getMesureEffective)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private void initializeListReleve(List<Releve> releves) {
        for (Releve releve : releves) {
            Hibernate.initialize(releve.getMesures());
            for (Mesure mesure : releve.getMesures()) {
                Hibernate.initialize(mesure.getCurrentConsos());
                Hibernate.initialize(mesure.getPreviousConsos());
            }
            Hibernate.initialize(releve.getCompteur());
            Hibernate.initialize(releve.getPds());
        }
    }

    /**
     * Estimates one EA conso per poste for the month following a base date. The base date is the
     * later of the last invoiced relève in the 12 months before dateReleve and the last estimated
     * conso. The estimate is abandoned, with a warning and an empty list, when an estimate already
     * exists near the target date, when consos already cover dateReleve, or when no consos exist.
     * With no relève in 12 months, the default estimation may be used instead.
     */
    @Transactional
    public List<Conso> calculateEstimConso(Subscription currentSubscription, Date dateReleve, Date endDate, JobExecutionResultImpl jobExecutionResult) throws BusinessException {

        List<Releve> last12MonthsReleves = findAllBySubscriptionIdAndDateReleveBetweenInInvoice(
                currentSubscription.getId(), new LocalDate(dateReleve).minusMonths(12).toDate(), dateReleve);

        // Récupération de la dernière relève des 12 derniers mois
        Optional<Releve> lastReleveOpt = last12MonthsReleves.stream().max(Comparator.comparing(Releve::getDateReleve));
        Releve lastReleve = lastReleveOpt.orElse(null);
        // Récupération de la dernière consommation estimée
        Conso lastEstimConso = epiConsoService.findLatestEstimatedConsoBySubscription(currentSubscription.getId());
        // For example, a last relève on day 5 and a last estimate on day 20 of the same month make
        // day 20 the base date. The estimate wins only when strictly later.
        Date baseDate = lastReleve != null ? lastReleve.getDateReleve() : null;
        if (lastEstimConso != null && lastEstimConso.getDateConso() != null &&
                (baseDate == null || lastEstimConso.getDateConso().after(baseDate))) {
            baseDate = lastEstimConso.getDateConso();
        }

        // Date de référence :
        // la base est la date de la dernière consommation estimée si elle est postérieure à la dernière relève,
        // sinon la date de la dernière relève ; la date cible est la base plus un mois
        java.time.LocalDate releveBaseDate = baseDate != null ?
                baseDate.toInstant().atZone(Utils.ZONE).toLocalDate() :
                null;
        // Without any base date, the target falls back to dateReleve itself rather than a month
        // later.
        java.time.LocalDate targetDate = releveBaseDate != null ? releveBaseDate.plusMonths(1) : dateReleve.toInstant().atZone(Utils.ZONE).toLocalDate();

        // The ±10 day window is clipped to the target month and to the day before endDate. For
        // example, a target on the 25th of a 30-day month gives the 15th to the 30th.
        java.time.LocalDate minus10 = targetDate.minusDays(10);
        java.time.LocalDate plus10 = targetDate.plusDays(10);
        if (plus10.getMonth() != targetDate.getMonth()) {
            // Si + 10 jours dépasse le mois, limiter à la fin du mois
            plus10 = targetDate.withDayOfMonth(targetDate.lengthOfMonth());
        }
        if (plus10.isAfter(Utils.dateToLocalDate(endDate))) {
            plus10 = Utils.dateToLocalDate(Utils.addDayToDate(endDate, -1));
        }
        if (minus10.getMonth() != targetDate.getMonth()) {
            // Si -10 jours dépasse le mois, limiter au début du mois
            minus10 = targetDate.withDayOfMonth(1);
        }
        // Vérification des consommations estimées existantes
        List<Conso> existingEstimatedConsos = epiConsoService.findEstimatedConsosBySubscriptionAndDateRange(
                currentSubscription.getId(),
                Date.from(minus10.atStartOfDay(Utils.ZONE).toInstant()),
                Date.from(plus10.atStartOfDay(Utils.ZONE).toInstant())
        );

        // An estimate already near the target date means none is created; the job gets a warning
        // instead.
        if (!existingEstimatedConsos.isEmpty()) {
            // Enregistrer un warning pour information
            String warningMessage = "Consommation estimée déjà existante pour l'abonnement avec le code "
                    + currentSubscription.getCode() + " autour de la date " + targetDate + " (+/-10 jours)";
            log.warn(warningMessage);
            jobExecutionResult.registerWarning(warningMessage);

            return Collections.emptyList();
        }

        // With no invoiced relève in the 12 months, the latest relève since the subscription date
        // is looked up. It must lie strictly before the target date, within the limit stated
        // below, for the default estimation to run; otherwise a warning is recorded.
        if (last12MonthsReleves.isEmpty()) {
            // No releve in the last 12 months: default estimation if a releve exists less than 67 days before the target date
            Date tDate = Date.from(targetDate.atStartOfDay(Utils.ZONE).toInstant());
            List<Releve> lst = findAllBySubscriptionIdAndDateReleveBetween(currentSubscription.getId(), currentSubscription.getSubscriptionDate(), tDate);

            lastReleve = lst.stream().max(Comparator.comparing(Releve::getDateReleve)).orElse(null);

            if (lastReleve != null && lastReleve.getDateReleve().getTime() < tDate.getTime() && (tDate.getTime() - lastReleve.getDateReleve().getTime()) < 5788800000L) {
                return calculateDefaultConso(currentSubscription, lastReleve, tDate, jobExecutionResult);
            }

            String warningMessage = "Aucune relève trouvée pour l'abonnement avec le code "
                    + currentSubscription.getCode();
            log.warn(warningMessage);
            jobExecutionResult.registerWarning(warningMessage);
            return Collections.emptyList();
        }


        // Only consos attached as current consos to mesures of non-ESTIME relèves feed the daily
        // average.
        List<Conso> allConsos = last12MonthsReleves.stream()
                .filter(releve -> !releve.getNatureReleve().equals(NatureReleve.ESTIME))
                .flatMap(releve -> releve.getMesures().stream())
                .flatMap(mesure -> mesure.getCurrentConsos().stream())
                .collect(Collectors.toList());

        // Vérification si des consommations ont déjà été calculées
        if (allConsos.stream().anyMatch(conso ->
                conso.getStatut() == StatutConso.A_VALORISER && (!dateReleve.before(conso.getDatePreviousMesure()) && dateReleve.before(conso.getDateCurrentMesure())))) {
            String warningMessage = "Des consommations ont déjà été calculées, estimation annulée pour l'abonnement : "
                    + currentSubscription.getCode();

            log.warn(warningMessage);
            jobExecutionResult.registerWarning(warningMessage);
            return Collections.emptyList();
        }

        if (allConsos.isEmpty()) {
            String warningMessage = "Aucune consommation trouvée pour l'abonnement avec le code : "
                    + currentSubscription.getCode() + " dans les 12 derniers mois";

            log.warn(warningMessage);
            jobExecutionResult.registerWarning(warningMessage);
            return Collections.emptyList();
        }

        // Averages are computed per poste of the conso's current mesure.
        Map<PosteHorosaisonnier, List<Conso>> consosByPoste = allConsos.stream()
                .collect(Collectors.groupingBy(conso -> conso.getCurrentMesure().getPosteHorosaisonnier()));

        // The exploitation code of the first relève's pds selects the seasonal coefficient,
        // together with the billing cycle and month.
        String exploitation = last12MonthsReleves.get(0).getPds().getExploitation().getCodeExploitation();

        // Date de la prochaine estimation
        Calendar estimDateCal = Utils.newCalendar();
        if (baseDate != null) estimDateCal.setTime(baseDate);
        estimDateCal.add(Calendar.MONTH, 1);
        Date estimDate = estimDateCal.getTime();
        // Guards against a one-month Calendar step that does not move the date forward.
        if (baseDate != null && estimDate.getTime() <= baseDate.getTime()) {
            throw new IllegalArgumentException("La date estimée doit être postérieure à la date de base");
        }

         //Date de la reference de l'estimation
        Date estimStartDate = baseDate;
        // Calendar months are zero-based, so adding 1 gives 1 to 12 for the coefficient lookup.
        int month = estimDateCal.get(Calendar.MONTH) + 1;
        List<Conso> consosEstimees = new ArrayList<>();
        // Each poste group is estimated only when the first conso's mesure is EA. The starting
        // index is the last relève's mesure with the same nature and poste, and the period runs
        // from the base date to estimDate.
        for (var entry : consosByPoste.entrySet()) {

            var poste = entry.getKey();
            var consos = entry.getValue();
            var nature = consos.get(0).getCurrentMesure().getNatureMesure();

            if (nature != NatureMesure.EA)
                continue;

            var moyenneJournaliere = epiConsoService.calculateDailyAverage(consos);
            var coeff = epiCoeffSaisonnierService.findByBillingCycleAndMonthAndExploitation(currentSubscription.getBillingCycle().getId(), month, exploitation).getCoeff();
            var lastMesure = lastReleve.getMesure(nature, poste);
            var consoEstimee = generateEstimatedConso(lastMesure, moyenneJournaliere, estimStartDate, estimDate, coeff);
            consosEstimees.add(consoEstimee);
            log.debug("Consommation journalière moyenne estimée pour le poste {} : {}", poste, moyenneJournaliere);
        }
        return consosEstimees;
    }

    /**
     * Default estimation from the average consumption stored for the subscribed power and the
     * offer. For each EA mesure, the average is multiplied by the poste coefficient, divided by
     * the number of distinct postes and rounded up. Example: average 300 with postes HC and HP
     * gives HC 300×0.33/2 = 49.5, rounded to 50, and HP 300×0.66/2 = 99. A missing average yields
     * 0, so the index does not move.
     */
    @Transactional
    public List<Conso> calculateDefaultConso(Subscription currentSubscription, Releve lastReleve, Date estimDate, JobExecutionResultImpl jobExecutionResult) throws BusinessException {

        String warningMessage = "Aucune relève trouvée pour l'abonnement avec le code : "
                + currentSubscription.getCode() + " dans les 12 derniers mois, estimation par défaut";

        log.warn(warningMessage);
        jobExecutionResult.registerWarning(warningMessage);

        // The subscribed power is read from the subscription custom field as of estimDate.
        BigDecimal puissanceSouscrite = BigDecimal.valueOf((double) currentSubscription.getCfValue(CustomFieldsSubscription.PUISSANCE_SOUSCRITE.getCode(), estimDate));

        MoyenneConso averageConso = epiMoyenneConsoService.findByPuissanceSouscriteAndOfferId(puissanceSouscrite, currentSubscription.getOffer().getId());

        List<Mesure> oldMesures = lastReleve.getMesures();
        // Postes are counted over all mesures of the relève, not only EA ones, and that count is
        // the divisor below.
        List<PosteHorosaisonnier> postesHorosaisonniers = oldMesures.stream().map(Mesure::getPosteHorosaisonnier)
                .distinct().collect(Collectors.toList());

        // No mesure at all on the last relève means there is nothing to base default estimates on,
        // which is reported as a business error.
        if (postesHorosaisonniers.isEmpty()) {
            String errorMessage = "Aucun poste horosaisonnier trouvé pour créer les mesures par défaut pour l'abonnement : "
                    + currentSubscription.getCode();

            log.error(errorMessage);
            throw new BusinessException(errorMessage);
        }

        List<Conso> consosEstimees = new ArrayList<>();

        for (Mesure oldMesure : oldMesures) {

            if (oldMesure.getNatureMesure() != NatureMesure.EA)
                continue;

            BigDecimal coefficientPoste = getCoefficient(oldMesure.getPosteHorosaisonnier());

            BigDecimal consoAvecCoefficient = BigDecimal.valueOf(averageConso == null ? 0L : averageConso.getConso().longValue())
                    .multiply(coefficientPoste)
                    .divide(BigDecimal.valueOf(postesHorosaisonniers.size()), 0, RoundingMode.CEILING);

            int oldIndex = oldMesure.getMesureEffective();
            // The index moves by the estimate divided by the reading coefficient, rounded up.
            // Math.toIntExact throws ArithmeticException if the new index exceeds the int range.
            int newIndex = Math.toIntExact(oldIndex + consoAvecCoefficient.divide(BigDecimal.valueOf(oldMesure.getReleve().getCompteur().getCoefficientLecture()), 0, RoundingMode.CEILING).longValue());
            consosEstimees.add(buildEstimatedConso(oldMesure, newIndex, lastReleve.getDateReleve(), estimDate));
        }

        return consosEstimees;
    }


    /**
     * HC and NUIT weigh 0.33, HP and JOUR weigh 0.66, and every other poste weighs the full
     * estimate.
     */
    private BigDecimal getCoefficient(PosteHorosaisonnier posteHorosaisonnier) {
        return switch (posteHorosaisonnier) {
            case HC, NUIT -> new BigDecimal("0.33");
            case HP, JOUR -> new BigDecimal("0.66");
            default -> BigDecimal.ONE;
        };
    }

    /**
     * Quantity is the index difference times the reading coefficient. For example, 1050 − 1000
     * with coefficient 10 gives 500. Only the previous mesure is linked. The type is
     * ENERGIE_ACTIVE for EA and PRODUCTION otherwise.
     */
    private Conso buildEstimatedConso(Mesure lastMesure, int newIndex, Date dateDebutConso, Date dateConso) {
        var coeffLecture = lastMesure.getReleve().getCompteur().getCoefficientLecture();

        int quantite = (newIndex - lastMesure.getMesureEffective()) * coeffLecture;

        Conso conso = new Conso();
        conso.setQuantite(BigDecimal.valueOf(quantite));
        conso.setPreviousMesure(lastMesure);
        conso.setEstime(true);
        conso.setDateDebutConso(dateDebutConso);
        conso.setDateConso(dateConso);
        conso.setStatut(StatutConso.A_VALORISER);
        conso.setTypeConso(lastMesure.getNatureMesure() == NatureMesure.EA ? TypeConso.ENERGIE_ACTIVE : TypeConso.PRODUCTION);

        return conso;
    }

    /**
     * All five arguments are required; any null is rejected with IllegalArgumentException before
     * any computation.
     */
    public Conso generateEstimatedConso(Mesure lastMesure, BigDecimal dailyAverage, Date dateDebut, Date dateFin, BigDecimal coeffSaisonnier) {

        if (lastMesure == null || dailyAverage == null || dateDebut == null || dateFin == null || coeffSaisonnier == null)
            throw new IllegalArgumentException("Arguments invalides pour le calcul de la consommation estimée");

        // TimeUnit.convert truncates, so 30 days and 23 hours count as 30 days.
        long nbDays = TimeUnit.DAYS.convert(dateFin.getTime() - dateDebut.getTime(), TimeUnit.MILLISECONDS);

        BigDecimal estimatedConso = dailyAverage.multiply(BigDecimal.valueOf(nbDays)).multiply(coeffSaisonnier);

        // Example: average 4.2, 30 days and seasonal coefficient 1.1 give 138.6. The index moves by
        // that divided by the reading coefficient, rounded up: index 1000 becomes 1139 with
        // coefficient 1, 1014 with coefficient 10.
        var coeffLecture = BigDecimal.valueOf(lastMesure.getReleve().getCompteur().getCoefficientLecture());
        var newIndex = BigDecimal.valueOf(lastMesure.getMesureEffective()).add(estimatedConso.divide(coeffLecture, 0, RoundingMode.UP)).setScale(0, RoundingMode.UP).intValue();

        return buildEstimatedConso(lastMesure, newIndex, dateDebut, dateFin);
    }

    @Transactional
    public Releve getReleveFromDateAndPds(Date date, Pds pds) {
        // Thin transactional wrapper over the repository query by date and pds.
        return findByDateAndPds(date, pds);
    }

    @Transactional
    public Releve findLatestReleveBySubscriptionId(Long subscriptionId) {
        // Thin transactional wrapper over the repository query for the latest relève of a
        // subscription.
        return findLatestBySubscriptionId(subscriptionId);
    }

    @Transactional
    public Boolean isReleveInInvoiceById(Long idReleve) {
        var releve = isReleveInInvoice(idReleve);
        // True exactly when the repository query finds the relève in an invoice, that is, when it
        // returns something other than null.
        return releve != null;
    }

    @Transactional
    public Releve findByIdWithMesures(Long idReleve) {
        // Thin transactional wrapper that loads the relève with its mesures fetched.
        return findByIdWithFetchMesures(idReleve);
    }
}
