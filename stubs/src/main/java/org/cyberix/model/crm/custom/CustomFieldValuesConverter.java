/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm.custom;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.crm.EntityReferenceWrapper;

/**
 * Writes custom field values as the JSON the native SQL reads: {"CODE":[{"string":"value"}]}, other kinds
 * under "long", "double", "date", "boolean", "entity", "list" and "map", with an optional "period".
 */
@Converter
public class CustomFieldValuesConverter implements AttributeConverter<CustomFieldValues, String> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(CustomFieldValues values) {
        if (values == null) {
            return null;
        }
        Map<String, List<Map<String, Object>>> json = new LinkedHashMap<>();
        values.getValuesByCode().forEach((code, list) -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (CustomFieldValue value : list) {
                Map<String, Object> item = new LinkedHashMap<>();
                Object v = value.getValue();
                item.put(kindOf(v), toJson(v));
                if (value.getPeriod() != null) {
                    Map<String, Object> period = new LinkedHashMap<>();
                    period.put("from", toJson(value.getPeriod().getFrom()));
                    period.put("to", toJson(value.getPeriod().getTo()));
                    item.put("period", period);
                }
                items.add(item);
            }
            json.put(code, items);
        });
        try {
            return MAPPER.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CustomFieldValues convertToEntityAttribute(String text) {
        if (text == null) {
            return null;
        }
        Map<String, List<Map<String, Object>>> json;
        try {
            json = MAPPER.readValue(text, new TypeReference<Map<String, List<Map<String, Object>>>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        CustomFieldValues values = new CustomFieldValues();
        json.forEach((code, items) -> {
            List<CustomFieldValue> list = new ArrayList<>();
            for (Map<String, Object> item : items) {
                CustomFieldValue value = new CustomFieldValue();
                item.forEach((kind, v) -> {
                    if ("period".equals(kind)) {
                        Map<?, ?> period = (Map<?, ?>) v;
                        value.setPeriod(new DatePeriod((Date) fromJson("date", period.get("from")), (Date) fromJson("date", period.get("to"))));
                    } else {
                        value.setValue(fromJson(kind, v));
                    }
                });
                list.add(value);
            }
            values.getValuesByCode().put(code, list);
        });
        return values;
    }

    private static String kindOf(Object v) {
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return "long";
        }
        if (v instanceof Number) {
            return "double";
        }
        if (v instanceof Date) {
            return "date";
        }
        if (v instanceof Boolean) {
            return "boolean";
        }
        if (v instanceof EntityReferenceWrapper) {
            return "entity";
        }
        if (v instanceof Collection) {
            return "list";
        }
        if (v instanceof Map) {
            return "map";
        }
        return "string";
    }

    private static Object toJson(Object v) {
        if (v instanceof Date) {
            return ((Date) v).toInstant().toString();
        }
        if (v instanceof EntityReferenceWrapper) {
            EntityReferenceWrapper ref = (EntityReferenceWrapper) v;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("classname", ref.getClassname());
            map.put("code", ref.getCode());
            map.put("id", ref.getId());
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                Map<String, Object> wrapped = new LinkedHashMap<>();
                wrapped.put(kindOf(item), toJson(item));
                list.add(wrapped);
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, item) -> map.put(String.valueOf(k), item == null ? null : Map.of(kindOf(item), toJson(item))));
            return map;
        }
        return v == null ? null : v instanceof Number || v instanceof Boolean ? v : v.toString();
    }

    private static Object fromJson(String kind, Object v) {
        if (v == null) {
            return null;
        }
        switch (kind) {
        case "long":
            return ((Number) v).longValue();
        case "double":
            return ((Number) v).doubleValue();
        case "date":
            return Date.from(Instant.parse((String) v));
        case "boolean":
            return v;
        case "entity":
            Map<?, ?> ref = (Map<?, ?>) v;
            EntityReferenceWrapper wrapper = new EntityReferenceWrapper((String) ref.get("classname"), (String) ref.get("code"));
            wrapper.setId(ref.get("id") == null ? null : ((Number) ref.get("id")).longValue());
            return wrapper;
        case "list":
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(unwrap(item));
            }
            return list;
        case "map":
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, item) -> map.put(String.valueOf(k), unwrap(item)));
            return map;
        default:
            return v.toString();
        }
    }

    private static Object unwrap(Object item) {
        if (!(item instanceof Map) || ((Map<?, ?>) item).isEmpty()) {
            return item;
        }
        Map.Entry<?, ?> entry = ((Map<?, ?>) item).entrySet().iterator().next();
        return fromJson(String.valueOf(entry.getKey()), entry.getValue());
    }
}
