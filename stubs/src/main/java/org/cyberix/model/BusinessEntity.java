/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/** An entity known by a business code. */
@MappedSuperclass
public abstract class BusinessEntity extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code", length = 255)
    protected String code;

    @Column(name = "description", length = 2000)
    protected String description;

    @Column(name = "disabled")
    protected boolean disabled;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isActive() {
        return !disabled;
    }

    public void setActive(boolean active) {
        this.disabled = !active;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + getId() + ", code=" + code + "]";
    }
}
