/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import org.cyberix.model.crm.custom.CustomFieldValues;

/** An entity that carries custom field values (jsonb column cf_values). */
public interface ICustomFieldEntity {

    CustomFieldValues getCfValues();

    void setCfValues(CustomFieldValues cfValues);

    default Object getCfValue(String code) {
        return getCfValues() == null ? null : getCfValues().getValue(code);
    }

    default Object getCfValue(String code, java.util.Date date) {
        return getCfValues() == null ? null : getCfValues().getValue(code, date);
    }

    default void setCfValue(String code, Object value) {
        if (getCfValues() == null) {
            setCfValues(new CustomFieldValues());
        }
        getCfValues().setValue(code, value);
    }
}
