/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;

import org.cyberix.model.ICustomFieldEntity;

/** Custom field values of entities. */
@Stateless
public class CustomFieldInstanceService {

    public Object getCFValue(ICustomFieldEntity entity, String code) {
        return entity == null ? null : entity.getCfValue(code);
    }
}
