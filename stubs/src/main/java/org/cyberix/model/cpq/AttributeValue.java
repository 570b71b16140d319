/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.cpq;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.AuditableEntity;

import lombok.Getter;
import lombok.Setter;

/** The value of an attribute on an instance (order, service, ...). */
@MappedSuperclass
@Getter
@Setter
public abstract class AttributeValue extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "attribute_id")
    private Attribute attribute;

    @Column(name = "string_value")
    private String stringValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_value")
    private Date dateValue;

    @Column(name = "double_value")
    private Double doubleValue;

    @Column(name = "boolean_value")
    private Boolean booleanValue;

    /** "attribute code=value", the value being the first one set. */
    @Override
    public String toString() {
        Object value = stringValue != null ? stringValue : doubleValue != null ? doubleValue : dateValue != null ? dateValue : booleanValue;
        return (attribute == null ? "" : attribute.getCode()) + "=" + value;
    }
}
