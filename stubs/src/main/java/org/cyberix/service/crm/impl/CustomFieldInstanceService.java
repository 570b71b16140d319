/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;

import org.cyberix.model.ICustomFieldEntity;

/** Reads and writes the custom field values an entity keeps in its cf_values column. */
@Stateless
public class CustomFieldInstanceService {

    public Object getCFValue(ICustomFieldEntity entity, String code) {
        return entity == null ? null : entity.getCfValue(code);
    }

    /** Sets the value on the entity; it is saved with the entity. */
    public void setCFValue(ICustomFieldEntity entity, String code, Object value) {
        entity.setCfValue(code, value);
    }
}
