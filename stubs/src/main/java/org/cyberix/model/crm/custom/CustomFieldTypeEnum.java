/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm.custom;

/** Kind of value a custom field holds. */
public enum CustomFieldTypeEnum {
    STRING, LONG, DOUBLE, DATE, BOOLEAN, LIST, ENTITY, TEXT_AREA, MULTI_VALUE, CHILD_ENTITY
}
