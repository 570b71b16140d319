/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.scripts;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A parameter of a script: its context key, the class of its value, and for a list the separator of the values. */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
public class ScriptParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "class_name")
    private String className;

    @Column(name = "collection")
    private boolean collection;

    @Column(name = "values_separator", length = 10)
    private String valuesSeparator;

    public ScriptParameter(String code, String className, boolean collection, String valuesSeparator) {
        this.code = code;
        this.className = className;
        this.collection = collection;
        this.valuesSeparator = valuesSeparator;
    }
}
