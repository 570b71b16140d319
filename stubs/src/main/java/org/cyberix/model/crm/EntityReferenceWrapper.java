/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.crm;

import java.io.Serializable;

import org.cyberix.model.BusinessEntity;

/** A reference to an entity by class and code, as a custom field value holds it. */
public class EntityReferenceWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private String classname;
    private String code;
    private Long id;

    public EntityReferenceWrapper() {
    }

    public EntityReferenceWrapper(BusinessEntity entity) {
        this.classname = entity.getClass().getName();
        this.code = entity.getCode();
        this.id = entity.getId();
    }

    public EntityReferenceWrapper(String classname, String code) {
        this.classname = classname;
        this.code = code;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEmpty() {
        return code == null && id == null;
    }
}
