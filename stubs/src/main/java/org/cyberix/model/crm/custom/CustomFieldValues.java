/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm.custom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.DatePeriod;

/** The custom field values of an entity, by field code; stored as jsonb in cf_values. */
public class CustomFieldValues implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<CustomFieldValue>> valuesByCode = new LinkedHashMap<>();

    public Map<String, List<CustomFieldValue>> getValuesByCode() {
        return valuesByCode;
    }

    public void setValuesByCode(Map<String, List<CustomFieldValue>> valuesByCode) {
        this.valuesByCode = valuesByCode;
    }

    /** The value without a period, or else the first one. */
    public Object getValue(String code) {
        List<CustomFieldValue> values = valuesByCode.get(code);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.stream().filter(v -> v.getPeriod() == null).findFirst().orElse(values.get(0)).getValue();
    }

    /** The value whose period holds the date; the value without a period otherwise. */
    public Object getValue(String code, Date date) {
        List<CustomFieldValue> values = valuesByCode.get(code);
        if (values == null) {
            return null;
        }
        return values.stream().filter(v -> v.getPeriod() != null && v.getPeriod().isCorrespondsToPeriod(date)).findFirst()
            .or(() -> values.stream().filter(v -> v.getPeriod() == null).findFirst())
            .map(CustomFieldValue::getValue).orElse(null);
    }

    public void setValue(String code, Object value) {
        List<CustomFieldValue> values = new ArrayList<>();
        values.add(new CustomFieldValue(value));
        valuesByCode.put(code, values);
    }

    /** Sets the value of one period, replacing a value of the same period. */
    public void setValue(String code, DatePeriod period, Object value) {
        List<CustomFieldValue> values = valuesByCode.computeIfAbsent(code, c -> new ArrayList<>());
        values.removeIf(v -> v.getPeriod() != null && period != null && java.util.Objects.equals(v.getPeriod().getFrom(), period.getFrom())
            && java.util.Objects.equals(v.getPeriod().getTo(), period.getTo()));
        values.add(new CustomFieldValue(period, value));
    }

    public boolean hasCfValue(String code) {
        return valuesByCode.containsKey(code);
    }

    public void removeValue(String code) {
        valuesByCode.remove(code);
    }

    public boolean isEmpty() {
        return valuesByCode.isEmpty();
    }

    @Override
    public CustomFieldValues clone() {
        CustomFieldValues copy = new CustomFieldValues();
        valuesByCode.forEach((code, values) -> {
            List<CustomFieldValue> list = new ArrayList<>();
            values.forEach(v -> list.add(v.clone()));
            copy.valuesByCode.put(code, list);
        });
        return copy;
    }
}
