/*
 * Builds CustomFieldTemplate objects for a job's getCustomFields. The shorter buildCF overload
 * passes valueRequired false to the full one, and the full one copies each argument onto a new
 * template through its setters.
 */
package org.cyberix.admin.job.utils;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

/**
 * Builds the custom field templates a job declares in getCustomFields.
 */
public final class CustomFieldTemplateUtils {

    /**
     * The constructor is private, so the class cannot be instantiated and is used only through its
     * static methods.
     */
    private CustomFieldTemplateUtils() {
    }

    /** An optional custom field; defaultValue may be null. */
    public static CustomFieldTemplate buildCF(String code, String description, CustomFieldTypeEnum type, String guiPosition,
            String defaultValue, String appliesTo) {
        return buildCF(code, description, type, guiPosition, defaultValue, false, appliesTo);
    }

    /**
     * Sets all seven fields on a new template, so each call returns a separate object.
     * TerminalCounterActivationIncreaseJob, for example, passes a GUI position such as
     * tab:Configuration:0;field:0 and the default "1".
     */
    public static CustomFieldTemplate buildCF(String code, String description, CustomFieldTypeEnum type, String guiPosition,
            String defaultValue, boolean valueRequired, String appliesTo) {
        CustomFieldTemplate cft = new CustomFieldTemplate();
        cft.setCode(code);
        cft.setDescription(description);
        cft.setFieldType(type);
        cft.setGuiPosition(guiPosition);
        cft.setDefaultValue(defaultValue);
        cft.setValueRequired(valueRequired);
        cft.setAppliesTo(appliesTo);
        return cft;
    }
}
