/*
 * Persists PRM entities and runs the queries and bulk updates around them and around the RFP
 * detail rows that link them to RFPs. Create and update first normalise the SIREN from the SIRET
 * and validate formats. They then swap the distribution company for the stored one looked up by
 * name, stamp audit fields and delegate to the inherited persistence. Measure-status counters are
 * recomputed either in bulk through native SQL or for one PRM through JPQL followed by update. The
 * RFP-scoped reads look only at non-archived detail rows and return light projections or id-keyed
 * maps; curve ids taken from the refs can then be loaded in one batch with findCurvesByIds.
 */
package org.cyberix.service.rfp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.Curve;
import org.cyberix.model.rfp.CurveTypeEnum;
import org.cyberix.model.rfp.ElecDistributionCompany;
import org.cyberix.model.rfp.Prm;
import org.cyberix.model.rfp.Rfp;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class PrmService extends PersistenceService<Prm> {
    /**
     * A SIREN equal to this after trimming is cleared to null by setSirenInfo instead of being
     * validated.
     */
    private static final String DELETE_OPERATOR = "-";

    @Inject
    private ElecDistributionCompanyService elecDistributionCompanyService;

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void create(Prm entity) throws BusinessException {
        // Order matters: the SIREN is derived or cleared first, so validate checks the final value
        // and a '-' never reaches the nine-digit check.
        setSirenInfo(entity);
        validate(entity);
        // Replaces the company on the entity with the stored one of the same name, and throws if
        // that name is unknown.
        getElecDistributionCompany(entity);
        entity.setCreatedBy(currentUser.getUserName());
        entity.setCreatedAt(new Date());
        // New PRMs start unarchived whatever the caller set.
        entity.setArchived(false);
        super.create(entity);
    }

    /**
     * Mutates rather than returns: when the entity carries a company with a non-blank name, it
     * looks that name up and writes the result back to the entity. A null company or a blank name
     * leaves the entity untouched. BusinessException is unchecked here, so an unknown name aborts
     * create or update.
     */
    private void getElecDistributionCompany(Prm entity) {
        ElecDistributionCompany elecDistributionCompany = entity.getElecDistributionCompany();
        if (elecDistributionCompany != null
                && elecDistributionCompany.getName() != null
                && !elecDistributionCompany.getName().isBlank()
        ) {
            elecDistributionCompany = elecDistributionCompanyService.findByName(elecDistributionCompany.getName());
            if (elecDistributionCompany == null) {
                throw new BusinessException("L'entreprise ne figure pas dans la liste définie dans la table “ao_elec_distribution_company");
            }
            entity.setElecDistributionCompany(elecDistributionCompany);
        }
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Prm update(Prm entity) throws BusinessException {
        setSirenInfo(entity);
        validate(entity);
        getElecDistributionCompany(entity);
        entity.setUpdatedBy(currentUser.getUserName());
        entity.setUpdatedAt(new Date());
        return super.update(entity);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Optional<Prm> findByReference(String reference) {
        // Capped at one row, so when several PRMs share a reference one of them is returned, with
        // no ordering to say which.
        List<Prm> results = getEntityManager()
                .createNamedQuery("Prm.findByReference", Prm.class)
                .setParameter("reference", reference)
                .setMaxResults(1)
                .getResultList();
        if (results.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(results.get(0));
    }

    public Optional<Object[]> findPrmWithSegmentByReference(String reference) {
        // The inner joins make the result empty when the PRM has no contractual data or no
        // contractual situation. Otherwise the array holds the Prm at index 0 and the segment at
        // index 1, and only the first row is kept if there are several situations.
        return getEntityManager().createQuery(
            "select prm, cos.segment from Prm prm inner join EnedisContractualData ecd on ecd.prm.id = prm.id inner join ContractualSituation cos on cos.enedisContractualData.id = ecd.id where prm.reference = :reference",
                        Object[].class)
                .setParameter("reference", reference)
                .setMaxResults(1)
                .getResultList()
                .stream()
                .findFirst();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void archiveByRfp(Rfp rfp, boolean archive) {
        // Sets the archived flag on every RFP detail row of the RFP in one native statement,
        // touching no PRM row and no audit columns; archive=false restores them.
        getEntityManager()
                .createNativeQuery("update ao_rfp_detail set rfd_archived = :archive where rfd_rfp_id = :rfpId")
                .setParameter("rfpId", rfp.getId())
                .setParameter("archive", archive)
                .executeUpdate();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateMeasureStatus(List<Long> prmIds, String user) {
        try {
            // Counts per PRM over billed readings of the 'Fournisseur' calendar: canceled_count
            // counts rows whose status is 'Annulé' and regularized_count rows whose measure name
            // is 'Régularisé', so one reading can add to both. Because of the join with the
            // subquery, only PRMs that have at least one such reading are updated; listed PRMs
            // without any keep their old counters. Example: three readings, two cancelled and one
            // regularized, give 2 and 1.
            getEntityManager()
                    .createNativeQuery("update ao_prm p\n" +
                            "            set " +
                            "              prm_canceled_measure = sub.canceled_count, " +
                            "              prm_regularized_measure = sub.regularized_count," +
                            "             prm_updated_by = :user, prm_updated_at = :at " +
                            "            from (\n" +
                            "              select \n" +
                            "                bmr.bmr_prm_id AS prm_id,\n" +
                            "                sum(case when bmr.bmr_measure_status = :canceled then 1 else 0 end) as canceled_count,\n" +
                            "                sum(case when bmr.bmr_measure_name = :regularized then 1 else 0 end) as regularized_count\n" +
                            "              from ao_billed_meter_readings bmr " +
                            "              where bmr.bmr_calendar = :calendar " +
                            "                and bmr.bmr_prm_id in :prmIds" +
                            "              group by bmr.bmr_prm_id " +
                            ") sub " +
                            "            where p.prm_id = sub.prm_id")
                    .setParameter("calendar", "Fournisseur")
                    .setParameter("canceled", "Annulé")
                    .setParameter("regularized", "Régularisé")
                    .setParameter("user", user)
                    .setParameter("at", new Date())
                    .setParameter("prmIds", prmIds)
                    .executeUpdate();
        } catch (Exception e) {
            // Any failure, in SQL or in parameter binding, is rethrown as BusinessException
            // carrying the cause.
            throw new BusinessException("Erreur lors de l'update prms " + e.getMessage(), e);
        }
    }

    public void calculateMeasureStatus(Prm prm) {
        try {
            // Computes the same counts as updateMeasureStatus for a single PRM, but grouped by
            // (status, name) pairs, so the loop below has to add them up.
            List<Object[]> resultList = getEntityManager()
                    .createQuery(
                            "select bmr.measureStatus, bmr.measureName, count(*) from BilledMeterReading bmr " +
                                    "where bmr.prm.id = :prmId and bmr.calendar = :calendar " +
                                    "and (bmr.measureStatus = :canceled or bmr.measureName = :regularized) " +
                                    "group by bmr.measureStatus, bmr.measureName", Object[].class)
                    .setParameter("prmId", prm.getId())
                    .setParameter("calendar", "Fournisseur")
                    .setParameter("canceled", "Annulé")
                    .setParameter("regularized", "Régularisé")
                    .getResultList();
            Long countCancelled = 0L;
            Long countRegularized = 0L;
            // Example: groups ('Annulé','X',3), ('Annulé','Régularisé',2) and ('Y','Régularisé',4)
            // give 5 cancelled and 6 regularized, since the middle group counts for both.
            for (Object[] map : resultList) {
                if (map.length != 3) {
                    return;
                }
                // String.valueOf turns a null column into "null", which matches neither label.
                String measureStatus = String.valueOf(map[0]);
                String measureName = String.valueOf(map[1]);
                Long count = (Long) map[2];
                if ("Annulé".equals(measureStatus)) {
                    countCancelled += count;
                }
                if ("Régularisé".equals(measureName)) {
                    countRegularized += count;
                }
            }
            // When no reading matches, both counters are set to zero rather than left unchanged.
            prm.setCanceledMeasure(countCancelled);
            prm.setRegularizedMeasure(countRegularized);
            // Goes through the full update path, so SIREN derivation, validation and audit
            // stamping all apply; a validation error raised there is wrapped again below.
            update(prm);
        } catch (Exception e) {
            throw new BusinessException("Failed to calculate MeasureStatus " + e.getMessage(), e);
        }
    }

    /**
     * Collects every problem before failing so one exception reports them all, joined by commas.
     * Example: a 30-character reference with SIRET '123' yields 'Invalid Siret Number format,
     * Reference exceeds maximum length'. A null or blank SIRET or SIREN is accepted.
     */
    private void validate(Prm entity) {
        List<String> errors = new ArrayList<>();
        if (entity.getReference() == null || entity.getReference().isEmpty()) {
            errors.add("Reference is required");
        }
        if (entity.getSiretNumber() != null && !entity.getSiretNumber().isBlank() && !entity.getSiretNumber().matches("\\d{14}")) {
            errors.add("Invalid Siret Number format");
        }
        if (entity.getSirenNumber() != null && !entity.getSirenNumber().isBlank() && !entity.getSirenNumber().matches("\\d{9}")) {
            errors.add("Invalid Siren Number format");
        }
        // Kept separate from the emptiness check, so a null reference reports only that it is
        // required.
        if (entity.getReference() != null && entity.getReference().length() > 25) {
            errors.add("Reference exceeds maximum length");
        }
        if (!errors.isEmpty()) {
            throw new BusinessException(String.join(", ", errors));
        }
    }

    /**
     * Example: SIRET '12345678900012' with no SIREN gives SIREN '123456789'. An existing non-blank
     * SIREN is kept even if it differs from the SIRET's first nine characters, and a SIRET shorter
     * than nine characters derives nothing.
     */
    private void setSirenInfo(Prm entity) {
        // A '-' in sirenNumber clears the siren info; otherwise a missing siren is derived from the siret
        if (entity.getSirenNumber() != null && DELETE_OPERATOR.equals(entity.getSirenNumber().trim())) {
            entity.setSirenNumber(null);
        } else if (
                (entity.getSirenNumber() == null || entity.getSirenNumber().isBlank())
                        && (entity.getSiretNumber() != null && !entity.getSiretNumber().isBlank()
                        && entity.getSiretNumber().length() >= 9)
        ) {
            entity.setSirenNumber(entity.getSiretNumber().substring(0, 9));
        }
    }

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<Object[]> findArchivedStatusForPrmDetails(Long prmId) {
        // Returns one (detail archived, PRM archived) pair per RFP detail of the PRM, or an empty
        // list when it has none. Any query failure yields null instead of an exception, so callers
        // must handle both an empty list and null.
        String jpql = "SELECT rfd.archived, prm.archived " +
                "FROM RfpDetail rfd " +
                "JOIN rfd.prm prm " +  // Utilisez 'prm' en minuscule
                "WHERE prm.id = :prmId";

        try {
            return getEntityManager()
                    .createQuery(jpql, Object[].class)
                    .setParameter("prmId", prmId)
                    .getResultList();
        } catch (Exception e) {
            return null;
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateLoadCurveIntegrationByPrm( Long prmId,int statusNumber) {
        try {
            // Sets the load-curve integration status on every RFP detail row of the PRM, archived
            // or not. Failures are only logged, so the caller cannot tell whether any rows
            // changed.
            getEntityManager()
                    .createNativeQuery("UPDATE ao_rfp_detail " +
                            "SET rfd_load_curve_integration_status_id = :statusNumber " +
                            "FROM ao_prm " +
                            "WHERE ao_rfp_detail.rfd_prm_id = ao_prm.prm_id " +
                            "AND ao_prm.prm_id = :prmId ")
                    .setParameter("prmId", prmId)
                    .setParameter("statusNumber", statusNumber)

                    .executeUpdate();
        } catch (Exception e) {

            log.error("Error updating load curve integration status for prmId: " + prmId , e);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void selectPrmsAndupdateLoadCurveIntegration( List<Long> listPrms,String column,int statusNumber,String user) {
        // Writes the status into the caller-named column and stamps the audit fields, only on rows
        // where both the detail and its PRM are unarchived. The column check throws inside the
        // try, so a rejected name, like a failed update, ends up only in the log.
        try {
            // The column name is concatenated into the SQL, so only plain identifiers are accepted
            if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("Invalid column name: " + column);
            }
            getEntityManager()
                    .createNativeQuery("UPDATE ao_rfp_detail SET " + column + " = :statusNumber, " +
                                       "    rfd_updated_at = :updatedAt, " +
                                       "    rfd_updated_by = :updatedBy " +
                                       "FROM ao_prm prm " +
                                       "WHERE prm.prm_id = ao_rfp_detail.rfd_prm_id " +
                                       "AND prm.prm_archived = false " +
                                       "AND  ao_rfp_detail.rfd_archived = false " +
                                       "AND ao_rfp_detail.rfd_prm_id IN :listPrms ")
                    .setParameter("listPrms", listPrms)
                    .setParameter("statusNumber", statusNumber)
                    .setParameter("updatedAt", new Date())
                    .setParameter("updatedBy", user)
                    .executeUpdate();
        } catch (Exception e) {
            log.error("Error updating load curve integration integration curve status, cause : {}", e.getMessage());
        }
    }


    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateEclairagePublicFlag( List<Long> listPrms, String user) {
        try {
            // Sets the public-lighting reconstitution flag to true under the same unarchived
            // filters as above; errors are logged without their cause and are not rethrown.
            getEntityManager()
                    .createNativeQuery(
                            "UPDATE ao_rfp_detail SET " +
                                "rfd_public_lighting_reconstitution = true, " +
                                "    rfd_updated_at = :updatedAt, " +
                                "    rfd_updated_by = :updatedBy " +

                            "FROM ao_prm prm " +
                            "WHERE prm.prm_id = ao_rfp_detail.rfd_prm_id " +
                            "AND prm.prm_archived = false " +
                            "AND  ao_rfp_detail.rfd_archived = false " +
                            "AND ao_rfp_detail.rfd_prm_id IN :listPrms "
                    )
                    .setParameter("listPrms", listPrms)
                    .setParameter("updatedAt", new Date())
                    .setParameter("updatedBy", user)
                    .executeUpdate();
        } catch (Exception e) {
            log.error("Error updating load curve integration integration curve status");
        }
    }

    /** PRM id, reference, lot and poste of the non-archived details of an RFP. */
    public List<PrmLotRef> findPrmLotsByRfp(Long rfpId) {
        try {
            // Only non-archived detail rows count, so a PRM linked twice to the RFP appears twice.
            List<Object[]> rows = getEntityManager().createQuery(
                    "select prm.id, prm.reference, prm.lot, prm.poste from RfpDetail rfd " +
                    "inner join Prm prm on prm.id = rfd.prm.id " +
                    "where rfd.rfp.id = :rfpId and rfd.archived != true", Object[].class)
                .setParameter("rfpId", rfpId)
                .getResultList();
            List<PrmLotRef> result = new ArrayList<>(rows.size());
            for (Object[] r : rows) {
                result.add(new PrmLotRef(toLong(r[0]), (String) r[1], (String) r[2], (String) r[3]));
            }
            return result;
        } catch (Exception e) {
            log.error("Error loading PRM lots for RFP {}", rfpId, e);
            // Unlike the bulk updates, read failures here are both logged and rethrown as
            // BusinessException.
            throw new BusinessException("Erreur lors de la lecture des lots des PRM de l'AO "
                + rfpId + " : " + e.getMessage());
        }
    }

    /** PRM to (non-blank) contractual segment; empty segments are omitted entirely. */
    public Map<Long, String> findSegmentByPrmForRfp(Long rfpId) {
        try {
            // The subquery keeps PRMs that sit on non-archived detail rows of the RFP; PRMs
            // without a contractual situation get no map entry.
            List<Object[]> rows = getEntityManager().createQuery(
                    "select ecd.prm.id, cos.segment from ContractualSituation cos " +
                    "inner join EnedisContractualData ecd on ecd.id = cos.enedisContractualData.id " +
                    "where ecd.prm.id in (select rfd.prm.id from RfpDetail rfd " +
                    "where rfd.rfp.id = :rfpId and rfd.archived != true)", Object[].class)
                .setParameter("rfpId", rfpId)
                .getResultList();
            Map<Long, String> result = new HashMap<>();
            for (Object[] r : rows) {
                String segment = (String) r[1];
                if (segment != null && !segment.isBlank()) {
                    // When a PRM has several situations, putIfAbsent keeps the first non-blank
                    // segment. With no ordering in the query, which one wins follows the
                    // database's row order. Blank rows never block a later non-blank one.
                    result.putIfAbsent(toLong(r[0]), segment);
                }
            }
            return result;
        } catch (Exception e) {
            log.error("Error loading PRM segments for RFP {}", rfpId, e);
            throw new BusinessException("Erreur lors de la lecture des segments des PRM de l'AO "
                + rfpId + " : " + e.getMessage());
        }
    }

    /** Load curve references of the RFP's PRMs for the given business steps. */
    public List<PrmCurveRef> findTeleReleveCurveRefsByRfp(Long rfpId, List<String> businessSteps) {
        // Returns early on an empty step list so no query with an empty IN list is built. Each row
        // takes its business step as its label.
        if (businessSteps == null || businessSteps.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<Object[]> rows = getEntityManager().createQuery(
                    "select loc.prm.id, loc.businessStep, loc.curve.id from LoadCurve loc " +
                    "where loc.prm.id in (select rfd.prm.id from RfpDetail rfd " +
                    "where rfd.rfp.id = :rfpId and rfd.archived != true) " +
                    "and loc.businessStep in :businessSteps", Object[].class)
                .setParameter("rfpId", rfpId)
                .setParameter("businessSteps", businessSteps)
                .getResultList();
            return toCurveRefs(rows);
        } catch (Exception e) {
            log.error("Error loading load curves for RFP {}", rfpId, e);
            throw new BusinessException("Erreur lors de la lecture des courbes télé-relevées de l'AO "
                + rfpId + " : " + e.getMessage());
        }
    }

    /** Billed curve references (labelled by temporal class) of the RFP's PRMs for the given curve type. */
    public List<PrmCurveRef> findProfileCurveRefsByRfp(Long rfpId, CurveTypeEnum curveType) {
        try {
            // The curve type is matched on its id. A null curveType fails inside the try and
            // surfaces as a BusinessException. The temporal class becomes the label.
            List<Object[]> rows = getEntityManager().createQuery(
                    "select abc.prm.id, abc.temporalClass, abc.curve.id from BilledCurve abc " +
                    "where abc.prm.id in (select rfd.prm.id from RfpDetail rfd " +
                    "where rfd.rfp.id = :rfpId and rfd.archived != true) " +
                    "and abc.curve.curveTypeId = :curveTypeId", Object[].class)
                .setParameter("rfpId", rfpId)
                .setParameter("curveTypeId", curveType.getId())
                .getResultList();
            return toCurveRefs(rows);
        } catch (Exception e) {
            log.error("Error loading billed curves for RFP {}", rfpId, e);
            throw new BusinessException("Erreur lors de la lecture des courbes profilées de l'AO "
                + rfpId + " : " + e.getMessage());
        }
    }

    /** Batch-loads the referred curves in a single query; first occurrence wins per id. */
    public Map<Long, Curve> findCurvesByIds(List<Long> curveIds) {
        // Ids with no matching curve are absent from the map, and duplicate ids in the input do no
        // harm.
        if (curveIds == null || curveIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            List<Curve> curves = getEntityManager().createQuery(
                    "select crv from Curve crv where crv.id in :ids", Curve.class)
                .setParameter("ids", curveIds)
                .getResultList();
            Map<Long, Curve> result = new HashMap<>();
            for (Curve curve : curves) {
                result.putIfAbsent(curve.getId(), curve);
            }
            return result;
        } catch (Exception e) {
            log.error("Error loading curves {}", curveIds, e);
            throw new BusinessException("Erreur lors du chargement des courbes : " + e.getMessage());
        }
    }

    private static List<PrmCurveRef> toCurveRefs(List<Object[]> rows) {
        List<PrmCurveRef> result = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            // Enum labels use name() so they follow the constant name whatever toString returns;
            // other values use toString, and a null label stays null.
            String label = r[1] == null ? null : (r[1] instanceof Enum ? ((Enum<?>) r[1]).name() : r[1].toString());
            result.add(new PrmCurveRef(toLong(r[0]), label, toLong(r[2])));
        }
        return result;
    }

    private static Long toLong(Object value) {
        // Null passes through, and any other value must be a Number; e.g. an Integer 5 becomes 5L,
        // whichever numeric type the provider returns.
        return value == null ? null : ((Number) value).longValue();
    }

    /** Light PRM projection: id, reference, lot and poste. */
    public static class PrmLotRef {
        private final Long prmId;
        private final String reference;
        private final String lot;
        private final String poste;

        public PrmLotRef(Long prmId, String reference, String lot, String poste) {
            this.prmId = prmId;
            this.reference = reference;
            this.lot = lot;
            this.poste = poste;
        }

        public Long getPrmId() { return prmId; }
        public String getReference() { return reference; }
        public String getLot() { return lot; }
        public String getPoste() { return poste; }
    }

    /** (prmId, label, curveId) triple. */
    public static class PrmCurveRef {
        private final Long prmId;
        private final String label;
        private final Long curveId;

        public PrmCurveRef(Long prmId, String label, Long curveId) {
            this.prmId = prmId;
            this.label = label;
            this.curveId = curveId;
        }

        public Long getPrmId() { return prmId; }
        public String getLabel() { return label; }
        public Long getCurveId() { return curveId; }
    }
}
