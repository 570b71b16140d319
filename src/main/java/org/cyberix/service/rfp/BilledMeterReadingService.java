/*
 * Stores billed meter readings with audit stamps and matches incoming readings against stored ones
 * by a nine-field key. The single-entity create and update take the user from the current session
 * and delegate to overloads that accept an explicit user name. Bulk import goes through
 * addBmrList, which loads the stored readings for the batch's PRMs once and then either updates a
 * match or creates a new row for each incoming reading.
 */
package org.cyberix.service.rfp;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.NoResultException;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.BilledMeterReading;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class BilledMeterReadingService extends PersistenceService<BilledMeterReading> {

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void create(BilledMeterReading entity) throws BusinessException {
        // Delegates to the overload so the stamping is written once; callers that supply their own
        // user name use that overload directly.
        BilledMeterReadingService.this.create(entity, currentUser.getUserName());
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void create(BilledMeterReading entity, final String userName) throws BusinessException {
        entity.setCreatedAt(new Date());
        entity.setCreatedBy(userName);
        super.create(entity);
    }

    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public BilledMeterReading update(BilledMeterReading entity) throws BusinessException {
        return update(entity, currentUser.getUserName());
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public BilledMeterReading update(BilledMeterReading entity, final String userName) throws BusinessException {
        entity.setUpdatedAt(new Date());
        entity.setUpdatedBy(userName);
        return super.update(entity);
    }

    public List<BilledMeterReading> findAll() {
        return getEntityManager().createNamedQuery("BilledMeterReading.findAll").getResultList();
    }

    /**
     * Matches on PRM id plus eight reading fields. No match returns null; more than one match
     * makes getSingleResult fail, which the generic catch turns into a BusinessException.
     */
    public BilledMeterReading findUnique(final BilledMeterReading bmr) {
        try {
            return getEntityManager().createQuery(
                            "SELECT bmr " +
                                    "FROM BilledMeterReading bmr " +
                                    "WHERE bmr.prm.id = :prmId " +
                                    "AND bmr.calendar = :calendar " +
                                    "AND bmr.temporalClass = :temporalClass " +
                                    "AND bmr.reason = :reason " +
                                    "AND bmr.businessStep = :businessStep " +
                                    "AND bmr.startDate = :startDate " +
                                    "AND bmr.endDate = :endDate " +
                                    "AND bmr.measureName = :measureName " +
                                    "AND bmr.measureStatus = :measureStatus ",
                            BilledMeterReading.class)
                    .setParameter("prmId", bmr.getPrm().getId())
                    .setParameter("calendar", bmr.getCalendar())
                    .setParameter("temporalClass", bmr.getTemporalClass())
                    .setParameter("reason", bmr.getReason())
                    .setParameter("businessStep", bmr.getBusinessStep())
                    .setParameter("startDate", bmr.getStartDate())
                    .setParameter("endDate", bmr.getEndDate())
                    .setParameter("measureName", bmr.getMeasureName())
                    .setParameter("measureStatus", bmr.getMeasureStatus())
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception e) {
            throw new BusinessException("Failed to find BilledMeterReading " + e.getMessage(), e);
        }
    }

    /**
     * In-memory version of the same nine-field match, so a batch needs no query per reading.
     * equals is called on the stored reading's values, so a null field there throws and is wrapped
     * in a BusinessException; the first match in list order wins.
     */
    public BilledMeterReading findUnique(final List<BilledMeterReading> prmBmrList, final BilledMeterReading bmr) {
        try {
            return prmBmrList.stream()
                    .filter(b -> b.getPrm().getId().equals(bmr.getPrm().getId()))
                    .filter(b -> b.getCalendar().equals(bmr.getCalendar()))
                    .filter(b -> b.getTemporalClass().equals(bmr.getTemporalClass()))
                    .filter(b -> b.getReason().equals(bmr.getReason()))
                    .filter(b -> b.getBusinessStep().equals(bmr.getBusinessStep()))
                    .filter(b -> b.getStartDate().equals(bmr.getStartDate()))
                    .filter(b -> b.getEndDate().equals(bmr.getEndDate()))
                    .filter(b -> b.getMeasureName().equals(bmr.getMeasureName()))
                    .filter(b -> b.getMeasureStatus().equals(bmr.getMeasureStatus()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            throw new BusinessException("Failed to find BilledMeterReading " + e.getMessage(), e);
        }
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void addBmrList(final List<BilledMeterReading> bmrList, final String user) {
        try {
            // One query fetches every stored reading of the batch's distinct PRM ids, so the
            // matching below needs no further database round trips.
            final List<BilledMeterReading> prmBmrList =
                    getEntityManager().createQuery(
                                    "select bmr from BilledMeterReading bmr where bmr.prm.id in :prmIds",
                                    BilledMeterReading.class)
                            .setParameter("prmIds", bmrList.stream().map(bmr -> bmr.getPrm().getId()).distinct().collect(Collectors.toList()))
                            .getResultList();
            // Readings already stored for the same key are updated, the others are created
            for (final BilledMeterReading bmr : bmrList) {
                // Creation stamps are set up front and replaced by the stored ones when a match is
                // found, so an update keeps the original creator and time.
                bmr.setCreatedAt(new Date());
                bmr.setCreatedBy(user);
                final BilledMeterReading bmrFound = findUnique(prmBmrList, bmr);
                if (bmrFound != null) {
                    // Copying the stored id turns the incoming object into an update of that row,
                    // and the stored PRM is reused as the association.
                    bmr.setId(bmrFound.getId());
                    bmr.setPrm(bmrFound.getPrm());
                    bmr.setCreatedAt(bmrFound.getCreatedAt());
                    bmr.setCreatedBy(bmrFound.getCreatedBy());
                    bmr.setUpdatedAt(new Date());
                    bmr.setUpdatedBy(user);
                    // super.update and super.create skip this class's overloads, so the audit
                    // fields set here are the only ones applied.
                    super.update(bmr);
                } else {
                    super.create(bmr);
                    // Adding the new reading to the lookup list makes a later reading with the
                    // same key in this batch update it instead of creating a duplicate; two
                    // identical entries give one row.
                    prmBmrList.add(bmr);
                }
            }
        } catch (Exception e) {
            throw new BusinessException("Failed to create BilledMeterReading list " + e.getMessage());
        }
    }
}
