/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.catalog.impl;

import javax.ejb.Stateless;

import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.service.base.PersistenceService;

/** One-shot charges of the catalog. */
@Stateless
public class OneShotChargeTemplateService extends PersistenceService<OneShotChargeTemplate> {

    /** The charge of that code, read again from the database when refresh is set; null when none. */
    public OneShotChargeTemplate findByCode(String code, boolean refresh) {
        OneShotChargeTemplate template = findByCode(code);
        if (template != null && refresh) {
            getEntityManager().refresh(template);
        }
        return template;
    }
}
