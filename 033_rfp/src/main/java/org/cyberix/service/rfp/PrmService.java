/*
 * Validates and saves PRM records and keeps their counts of canceled and regularized billed meter
 * readings in step with the readings table. On create and update, the SIREN is filled from the
 * SIRET when missing, the identifiers are checked, and a named distribution company is swapped for
 * its stored row. Only after these steps are the audit fields set and the entity saved through the
 * base persistence service. Counts are refreshed either for many PRMs with one native SQL update
 * or for one PRM by querying its readings and saving it through update.
 */
package org.cyberix.service.rfp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.ElecDistributionCompany;
import org.cyberix.model.rfp.Prm;
import org.cyberix.model.rfp.Rfp;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class PrmService extends PersistenceService<Prm> {

    @Inject
    private ElecDistributionCompanyService elecDistributionCompanyService;

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void create(Prm entity) throws BusinessException {
        // Order matters: with SIRET "12345678901234" and no SIREN, the SIREN becomes "123456789"
        // before validate checks it against the nine-digit rule.
        setSirenInfo(entity);
        validate(entity);
        getElecDistributionCompany(entity);
        entity.setCreatedBy(currentUser.getUserName());
        entity.setCreatedAt(new Date());
        // New PRMs start unarchived whatever the caller set.
        entity.setArchived(false);
        super.create(entity);
    }

    /**
     * Acts only when a company with a non-blank name is attached; a null company or a blank name
     * is saved as given. Otherwise the stored company found by that name replaces the attached
     * object, so the PRM links to the existing row, and an unknown name aborts the save with a
     * BusinessException.
     */
    private void getElecDistributionCompany(Prm entity) {
        ElecDistributionCompany elecDistributionCompany = entity.getElecDistributionCompany();
        if (elecDistributionCompany != null
                && elecDistributionCompany.getName() != null
                && !elecDistributionCompany.getName().isBlank()) {
            elecDistributionCompany = elecDistributionCompanyService.findByName(elecDistributionCompany.getName());
            if (elecDistributionCompany == null) {
                throw new BusinessException("L'entreprise ne figure pas dans la liste définie dans la table “ao_elec_distribution_company");
            } else {
                entity.setElecDistributionCompany(elecDistributionCompany);
            }
        }
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public Prm update(Prm entity) throws BusinessException {
        setSirenInfo(entity);
        validate(entity);
        getElecDistributionCompany(entity);
        entity.setUpdatedBy(currentUser.getUserName());
        entity.setUpdatedAt(new Date());
        return super.update(entity);
    }

    /**
     * setMaxResults(1) keeps duplicate references from raising an error: if several PRMs share the
     * reference, one of them is returned, and no match gives an empty Optional.
     */
    public Optional<Prm> findByReference(final String reference) {
        var results = getEntityManager()
                .createNamedQuery("Prm.findByReference", Prm.class)
                .setParameter("reference", reference)
                .setMaxResults(1)
                .getResultList();
        if (results.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(results.get(0));
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void archiveByRfp(final Rfp rfp, final boolean archive) {
        getEntityManager().createNativeQuery("""
                        update ao_rfp_detail
                        set rfd_archived = :archive
                        where rfd_rfp_id = :rfpId
                        """)
                .setParameter("rfpId", rfp.getId())
                .setParameter("archive", archive)
                .executeUpdate();
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void updateMeasureStatus(final List<Long> prmIds, final String user) {
        // PRMs in prmIds that have no Fournisseur readings produce no subquery row, so the join
        // leaves their counts and audit fields untouched. Canceled counts test the status while
        // regularized counts test the measure name, so one reading can count in both. Any failure
        // is rethrown as a BusinessException carrying the cause.
        try {
            // Recount canceled and regularized supplier readings per PRM in a single statement
            getEntityManager()
                    .createNativeQuery("""
                            update ao_prm p
                            set
                              prm_canceled_measure = sub.canceled_count,
                              prm_regularized_measure = sub.regularized_count,
                              prm_updated_by = :user, prm_updated_at = :at
                            from (
                              select 
                                bmr.bmr_prm_id AS prm_id,
                                sum(case when bmr.bmr_measure_status = :canceled then 1 else 0 end) as canceled_count,
                                sum(case when bmr.bmr_measure_name = :regularized then 1 else 0 end) as regularized_count
                              from ao_billed_meter_readings bmr 
                              where bmr.bmr_calendar = :calendar 
                                and bmr.bmr_prm_id in :prmIds
                              group by bmr.bmr_prm_id 
                            ) sub 
                            where p.prm_id = sub.prm_id""")
                    .setParameter("calendar", "Fournisseur")
                    .setParameter("canceled", "Annulé")
                    .setParameter("regularized", "Régularisé")
                    .setParameter("user", user)
                    .setParameter("at", new Date())
                    .setParameter("prmIds", prmIds)
                    .executeUpdate();
        } catch (Exception e) {
            throw new BusinessException("Erreur lors de l'update prms " + e.getMessage(), e);
        }
    }

    public void calculateMeasureStatus(final Prm prm) {
        try {
            // Unlike updateMeasureStatus, no calendar filter applies here, so readings of all
            // calendars are counted. Grouping by both columns means a row such as (Annulé,
            // Régularisé, 2) adds 2 to both totals.
            List<Object[]> resultList =
                    getEntityManager()
                            .createQuery("""
                                    select bmr.measureStatus, bmr.measureName, count(*)
                                    from BilledMeterReading bmr
                                    where bmr.prm.id = :prmId
                                      and (bmr.measureStatus = :canceled or bmr.measureName = :regularized)
                                    group by bmr.measureStatus, bmr.measureName""", Object[].class)
                            .setParameter("prmId", prm.getId())
                            .setParameter("canceled", "Annulé")
                            .setParameter("regularized", "Régularisé")
                            .getResultList();
            Long countCancelled = 0L;
            Long countRegularized = 0L;
            for (Object[] map : resultList) {
                // A row of unexpected shape ends the method without saving any counts.
                if (map.length != 3) {
                    return;
                }
                String measureStatus = String.valueOf(map[0]);
                String measureName = String.valueOf(map[1]);
                Long count = (Long) map[2];
                if ("Annulé".equals(measureStatus))
                    countCancelled += count;
                if ("Régularisé".equals(measureName))
                    countRegularized += count;
            }
            prm.setCanceledMeasure(countCancelled);
            prm.setRegularizedMeasure(countRegularized);
            // Saving goes through this class's update, so SIREN derivation, validation and the
            // company lookup run again and can make the recount fail.
            update(prm);
        } catch (Exception e) {
            throw new BusinessException("Failed to calculate MeasureStatus " + e.getMessage(), e);
        }
    }

    private void validate(Prm entity) {
        // All failed checks are reported together: a null reference with SIRET "123" gives
        // "Reference is required, Invalid Siret Number format". Blank SIRET or SIREN values skip
        // the format checks, and a reference of only spaces is not empty so it passes the required
        // check.
        ArrayList<String> errors = new ArrayList<>();

        if (entity.getReference() == null || entity.getReference().isEmpty()) {
            errors.add("Reference is required");
        }
        if (entity.getSiretNumber() != null && !entity.getSiretNumber().isBlank() && !entity.getSiretNumber().matches("\\d{14}")) {
            errors.add("Invalid Siret Number format");
        }
        if (entity.getSirenNumber() != null && !entity.getSirenNumber().isBlank() && !entity.getSirenNumber().matches("\\d{9}")) {
            errors.add("Invalid Siren Number format");
        }
        if (entity.getReference() != null && entity.getReference().length() > 25) {
            errors.add("Reference exceeds maximum length");
        }

        if (!errors.isEmpty()) {
            throw new BusinessException(String.join(", ", errors));
        }
    }

    // The SIREN is derived from the first 9 characters of the SIRET when missing
    private void setSirenInfo(Prm entity) {
        if (entity.getSirenNumber() == null || entity.getSirenNumber().isBlank()) {
            // The length check keeps substring from failing on a SIRET shorter than 9 characters;
            // such a SIRET leaves the SIREN unset.
            if (entity.getSiretNumber() != null && !entity.getSiretNumber().isBlank()
                    && entity.getSiretNumber().length() >= 9) {
                entity.setSirenNumber(entity.getSiretNumber().substring(0, 9));
            }
        }
    }
}
