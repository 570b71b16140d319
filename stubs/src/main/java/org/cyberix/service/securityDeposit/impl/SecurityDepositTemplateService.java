/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.securityDeposit.impl;

import javax.ejb.Stateless;

import org.cyberix.model.securityDeposit.SecurityDepositTemplate;
import org.cyberix.service.base.PersistenceService;

/** Security deposit templates. */
@Stateless
public class SecurityDepositTemplateService extends PersistenceService<SecurityDepositTemplate> {

    /** The template of that name; null when none. */
    public SecurityDepositTemplate findByTemplateName(String templateName) {
        return getEntityManager().createQuery("select t from SecurityDepositTemplate t where t.templateName = :name", SecurityDepositTemplate.class)
            .setParameter("name", templateName).getResultList().stream().findFirst().orElse(null);
    }
}
