/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.cyberix.security.CyberixUser;

/** An entity that records its creation and last update. */
@MappedSuperclass
public abstract class AuditableEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Auditable auditable;

    @Column(name = "version")
    private Integer version;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Auditable getAuditable() {
        return auditable;
    }

    public void setAuditable(Auditable auditable) {
        this.auditable = auditable;
    }

    /** Records who and when: the creation on a new entity, the update otherwise. */
    public void updateAudit(CyberixUser user) {
        if (auditable == null) {
            auditable = new Auditable();
        }
        Date now = new Date();
        if (isTransient()) {
            auditable.setCreated(now);
            auditable.setCreator(user == null ? null : user.getUserName());
        } else {
            auditable.setUpdated(now);
            auditable.setUpdater(user == null ? null : user.getUserName());
        }
    }

    @PrePersist
    protected void stampCreation() {
        if (auditable == null) {
            auditable = new Auditable();
        }
        if (auditable.getCreated() == null) {
            auditable.setCreated(new Date());
        }
    }

    @PreUpdate
    protected void stampUpdate() {
        if (auditable == null) {
            auditable = new Auditable();
        }
        auditable.setUpdated(new Date());
    }
}
