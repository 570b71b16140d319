/*
 * Stateless EJB that stores and queries RfpDetail rows, each linking an Rfp to a Prm. Every public
 * method runs in its own new transaction, so it commits or rolls back independently of any
 * caller's transaction. create validates both links before stamping audit fields and persisting
 * through the base service. Lookups by PRM reference and RFP id share one named query, and PRM
 * references are listed through JPQL assembled from the caller's filters.
 */
package org.cyberix.service.rfp;

import static javax.ejb.TransactionAttributeType.REQUIRES_NEW;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.RfpDetail;
import org.cyberix.model.rfp.RfpStatusEnum;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class RfpDetailService extends PersistenceService<RfpDetail> {

    @PersistenceContext
    private EntityManager em;

    @Override
    @TransactionAttribute(REQUIRES_NEW)
    public void create(RfpDetail entity) throws BusinessException {
        // Runs first, so a detail missing its Rfp or Prm throws BusinessException before any field
        // is stamped or anything is persisted.
        validate(entity);
        entity.setCreatedBy(currentUser.getUserName());
        entity.setCreatedAt(new Date());
        // New details always start unarchived, overwriting whatever the caller set.
        entity.setArchived(false);
        super.create(entity);
    }

    private void validate(RfpDetail entity) {
        if (entity.getRfp() != null && entity.getPrm() != null)
            return;

        throw new BusinessException("Rfp and Prm must not be null");
    }

    @TransactionAttribute(REQUIRES_NEW)
    public boolean isPrmAndRfpLinked(String prmReference, Long rfpId) {
        TypedQuery<RfpDetail> typedQuery = em.createNamedQuery("RfdDetail.findByPrmReferenceAndRfpId", RfpDetail.class);
        typedQuery.setParameter("prmReference", prmReference);
        typedQuery.setParameter("rfpId", rfpId);

        // Any number of matches counts as linked, whereas findDetailByPrmAndRpf rejects
        // duplicates.
        return !typedQuery.getResultList().isEmpty();
    }

    @TransactionAttribute(REQUIRES_NEW)
    public RfpDetail findDetailByPrmAndRpf(String prmReference, Long rfpId) throws BusinessException {
        TypedQuery<RfpDetail> typedQuery = em.createNamedQuery("RfdDetail.findByPrmReferenceAndRfpId", RfpDetail.class);
        typedQuery.setParameter("prmReference", prmReference);
        typedQuery.setParameter("rfpId", rfpId);
        List<RfpDetail> resultList = typedQuery.getResultList();
        if (resultList.isEmpty()) {
            throw new BusinessException(String.format("PRM with reference %s is not linked to RFP %s", prmReference, rfpId));
        }

        // Duplicates raise an error rather than silently returning an arbitrary row.
        if (resultList.size() > 1) {
            throw new BusinessException(String.format("Multiple PRM found with reference %s and RFP %s", prmReference, rfpId));
        }

        return resultList.get(0);
    }

    @TransactionAttribute(REQUIRES_NEW)
    public List<String> listPrmByRfpIdOrStatus(List<Long> rfpIds, RfpStatusEnum status, String statusColumn) {

        String jpql = constructLoadCurveQuery(rfpIds, status, statusColumn);
        TypedQuery<String> query = getEntityManager().createQuery(jpql, String.class);
        // rfpIds must be non-null. Parameters are bound under exactly the conditions in which the
        // builder adds their placeholders, so the two methods must change together.
        if (!rfpIds.isEmpty()) {
            query.setParameter("rfpId", rfpIds);
        }

        if (status != null && status.getId() != null) {
            query.setParameter("statusId", status.getId());
        }

        return query.getResultList();
    }

    private static String constructLoadCurveQuery(List<Long> rfpIds, RfpStatusEnum status, String statusColumn) {
        // "1 = 1" lets every later filter begin with AND.
        String jpql = "SELECT prm.reference FROM RfpDetail rfd JOIN rfd.prm prm WHERE 1 = 1 ";
        if (!rfpIds.isEmpty()) {
            jpql += "AND rfd.rfp.id in (:rfpId) ";
            // With ids given and a null status, no status filter is added at all.
            if (status != null) {
                if (status.getId() == null) {
                    jpql += "AND rfd." + statusColumn + " IS NULL ";
                } else {
                    jpql += "AND rfd." + statusColumn + " = :statusId ";
                }
            }
        } else if (status == null) {
            // With no ids and no status, rows whose status is unset or KO are returned; e.g.
            // statusColumn "state" yields "AND (rfd.state IS NULL OR rfd.state = <KO id>)", with
            // the KO id inlined as a literal.
            jpql += "AND (rfd." + statusColumn + " IS NULL OR rfd." + statusColumn + " = " + RfpStatusEnum.KO.getId() + ") ";
        } else {
            if (status.getId() == null) {
                jpql += "AND rfd." + statusColumn + " IS NULL";
            } else {
                jpql += "AND rfd." + statusColumn + " = :statusId";
            }
        }
        // The leading space is needed because the no-ids branches end without one.
        jpql += " ORDER BY prm.createdAt DESC";
        return jpql;
    }
}
