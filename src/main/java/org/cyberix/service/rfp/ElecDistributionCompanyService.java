/*
 * Looks up ElecDistributionCompany entities by their name field through the inherited entity
 * manager.
 */
package org.cyberix.service.rfp;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.rfp.ElecDistributionCompany;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class ElecDistributionCompanyService extends PersistenceService<ElecDistributionCompany> {

    /**
     * The company with that exact name, or null.
     */
    public ElecDistributionCompany findByName(String name) {
        // At most one row is fetched. The query has no ORDER BY, so if several companies share a
        // name, which one is returned is not fixed.
        List<ElecDistributionCompany> results = getEntityManager()
                .createQuery("select edc from ElecDistributionCompany edc where edc.name = :name", ElecDistributionCompany.class)
                .setParameter("name", name)
                .setMaxResults(1)
                .getResultList();
        return results.isEmpty() ? null : results.get(0);
    }
}
