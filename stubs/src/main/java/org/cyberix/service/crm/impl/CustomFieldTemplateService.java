/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.service.base.PersistenceService;

/** Custom field templates. */
@Stateless
public class CustomFieldTemplateService extends PersistenceService<CustomFieldTemplate> {
}
