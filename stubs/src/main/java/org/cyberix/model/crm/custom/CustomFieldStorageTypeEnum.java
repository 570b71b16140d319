/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm.custom;

/** How a custom field holds its values: one value, or a map of values by key. */
public enum CustomFieldStorageTypeEnum {
    SINGLE, MAP
}
