/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** Definition of a custom field: code, kind, default value and the entity type it applies to. */
@Entity
@Table(name = "crm_custom_field_tmpl")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "crm_custom_field_tmpl_seq") })
public class CustomFieldTemplate extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "field_type")
    private CustomFieldTypeEnum fieldType;

    @Column(name = "applies_to")
    private String appliesTo;

    @Column(name = "default_value")
    private String defaultValue;

    @Column(name = "value_required")
    private boolean valueRequired;

    @Column(name = "gui_position")
    private String guiPosition;

    @Column(name = "entity_clazz")
    private String entityClazz;

    @Enumerated(EnumType.STRING)
    @Column(name = "storage_type")
    private CustomFieldStorageTypeEnum storageType = CustomFieldStorageTypeEnum.SINGLE;

    @Column(name = "max_value")
    private Long maxValue;

    /** The values a LIST field offers: stored value to label. */
    @ElementCollection
    @CollectionTable(name = "crm_custom_field_tmpl_list_val", joinColumns = @JoinColumn(name = "custom_field_template_id"))
    @MapKeyColumn(name = "list_key")
    @Column(name = "list_value")
    private Map<String, String> listValues = new HashMap<>();

    public CustomFieldStorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(CustomFieldStorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public Map<String, String> getListValues() {
        return listValues;
    }

    public void setListValues(Map<String, String> listValues) {
        this.listValues = listValues;
    }

    public CustomFieldTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(CustomFieldTypeEnum fieldType) {
        this.fieldType = fieldType;
    }

    public String getAppliesTo() {
        return appliesTo;
    }

    public void setAppliesTo(String appliesTo) {
        this.appliesTo = appliesTo;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isValueRequired() {
        return valueRequired;
    }

    public void setValueRequired(boolean valueRequired) {
        this.valueRequired = valueRequired;
    }

    public String getGuiPosition() {
        return guiPosition;
    }

    public void setGuiPosition(String guiPosition) {
        this.guiPosition = guiPosition;
    }

    public String getEntityClazz() {
        return entityClazz;
    }

    public void setEntityClazz(String entityClazz) {
        this.entityClazz = entityClazz;
    }
}
