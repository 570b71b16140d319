/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm.custom;

import java.io.Serializable;
import java.util.Date;

import org.cyberix.model.DatePeriod;

/** One value of a custom field, valid over an optional period. */
public class CustomFieldValue implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private DatePeriod period;

    public CustomFieldValue() {
    }

    public CustomFieldValue(Object value) {
        this.value = value;
    }

    public CustomFieldValue(DatePeriod period, Object value) {
        this.period = period;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public DatePeriod getPeriod() {
        return period;
    }

    public void setPeriod(DatePeriod period) {
        this.period = period;
    }

    public boolean isValidOn(Date date) {
        return period == null || date == null || period.isCorrespondsToPeriod(date);
    }

    @Override
    public CustomFieldValue clone() {
        return new CustomFieldValue(period == null ? null : new DatePeriod(period.getFrom(), period.getTo()), value);
    }
}
