/*
 * Persists projected curves with creator and updater audit fields, and answers queries that link
 * curves to an RFP through the RfpDetail rows sharing the curve's prm. Each create and update runs
 * in a new transaction, committed apart from the caller's; the one-argument forms take the user
 * name from the current user, and the two-argument forms let the caller supply it.
 */
package org.cyberix.service.rfp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.TypedQuery;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.ProjectedCurve;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class ProjectedCurveService extends PersistenceService<ProjectedCurve> {
	
	@Inject
	private AoStatusService aoStatusService;
	

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void create(ProjectedCurve entity) throws BusinessException {
		create(entity,currentUser.getUserName());		
	}
	
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void create(ProjectedCurve entity, String userName) throws BusinessException {
        validate(entity);
        entity.setCreatedBy(userName);
        entity.setCreatedAt(new Date());
        super.create(entity);
	}

	@Override
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public ProjectedCurve update(ProjectedCurve entity) throws BusinessException {
		return update(entity,currentUser.getUserName());
	}
	
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public ProjectedCurve update(ProjectedCurve entity, String userName) throws BusinessException {
        validate(entity);
        entity.setUpdatedBy(userName);
        entity.setUpdatedAt(new Date());
        return super.update(entity);
	}

	private void validate(ProjectedCurve entity) throws BusinessException {
        final List<String> errors = new ArrayList<>();
        if (!errors.isEmpty()) throw new BusinessException(String.join(", ", errors));
	}


    /**
     * Returns the RFP's curves, limited to those whose prm and matching detail row are both
     * unarchived.
     */
    public List<ProjectedCurve> findByRfpId(Long rfpId) {
    	TypedQuery<ProjectedCurve> typedQuery = getEntityManager()
    			.createQuery("select pc from ProjectedCurve pc inner join RfpDetail rfd on rfd.prm.id = pc.prm.id and rfd.archived = false where pc.prm.archived = false and rfd.rfp.id = :rfpId",ProjectedCurve.class);
    	
    	typedQuery.setParameter("rfpId", rfpId);
    	
        return typedQuery.getResultList();
    }

    /**
     * Returns references of unarchived prms in the RFP that have no projected curve; the subquery
     * counts only curves on unarchived prms.
     */
    public List<String> findPrmsNotHavingProjectedCurve(Long rfpId) {
		TypedQuery<String> typedQuery = getEntityManager().createQuery("select rfd.prm.reference from RfpDetail rfd where rfd.archived = false and rfd.prm.archived = false and rfd.rfp.id = :rfpId and rfd.prm.id not in (select pc.prm.id from ProjectedCurve pc where pc.prm.archived = false)", String.class);
    	typedQuery.setParameter("rfpId", rfpId);
    	return typedQuery.getResultList();
    }
    

    /**
     * Returns curves for a prm reference that appear in at least one unarchived RFP detail;
     * distinct removes repeats when several detail rows share that prm.
     */
    public List<ProjectedCurve> findByPrmRef(String prmReference) {
    	TypedQuery<ProjectedCurve> typedQuery = getEntityManager()
    			.createQuery("select distinct pc from ProjectedCurve pc inner join RfpDetail rfd on rfd.prm.id = pc.prm.id and rfd.archived = false where pc.prm.reference = :prmReference", ProjectedCurve.class);
    	
    	typedQuery.setParameter("prmReference", prmReference);
        return typedQuery.getResultList();
    }
}
