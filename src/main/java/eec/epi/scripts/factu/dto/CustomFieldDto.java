package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.ICustomFieldEntity;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;

/**
 * One custom field value: code and template description as attributes, its period and its value as
 * text.
 */
@Getter
@XStreamAlias("customField")
public class CustomFieldDto {
    @XStreamAsAttribute
    String code;
    @XStreamAsAttribute
    String description;
    DatePeriod period;
    String value;

    public CustomFieldDto(String code, String description, DatePeriod period, String value) {
        this.code = code;
        this.description = description;
        this.period = period;
        this.value = value;
    }

    /**
     * Every value of every custom field of the entity, in the stored order. The list can be added to.
     */
    public static List<CustomFieldDto> getCustomFieldsDtoList(ICustomFieldEntity entity, CustomFieldTemplateService cfTemplateService) {
        return getCustomFieldsDtoList(entity, cfTemplateService, null);
    }

    /**
     * The values valid at the date (all values when the date is null). A field without a template
     * takes its code as description.
     */
    public static List<CustomFieldDto> getCustomFieldsDtoList(ICustomFieldEntity entity, CustomFieldTemplateService cfTemplateService, Date date) {
        List<CustomFieldDto> customFields = new ArrayList<>();
        if (entity == null || entity.getCfValues() == null) {
            return customFields;
        }
        entity.getCfValues().getValuesByCode().forEach((code, values) -> {
            CustomFieldTemplate template = cfTemplateService.findByCode(code);
            String description = template != null && template.getDescription() != null ? template.getDescription() : code;
            for (CustomFieldValue cfValue : values) {
                if (cfValue.getValue() != null && (date == null || cfValue.isValidOn(date))) {
                    customFields.add(new CustomFieldDto(code, description, cfValue.getPeriod(), String.valueOf(cfValue.getValue())));
                }
            }
        });
        return customFields;
    }
}
