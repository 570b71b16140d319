/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.shared;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/** The name of an account: title, first and last name. */
@Embeddable
@Getter
@Setter
public class Name implements Serializable {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "title_id")
    private Title title;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    /** First and last name joined by a space, leaving out the missing parts. */
    public String getFullName() {
        StringBuilder full = new StringBuilder();
        if (firstName != null && !firstName.isBlank()) {
            full.append(firstName.trim());
        }
        if (lastName != null && !lastName.isBlank()) {
            full.append(full.length() > 0 ? " " : "").append(lastName.trim());
        }
        return full.toString();
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
