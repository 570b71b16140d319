/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

/** The name of a person or company. */
@Getter
@Setter
public class NameDto extends BaseEntityDto {

    private static final long serialVersionUID = 1L;

    private String firstName;
    private String lastName;

    @Override
    public String toString() {
        return firstName == null ? String.valueOf(lastName) : lastName == null ? firstName : firstName + " " + lastName;
    }
}
