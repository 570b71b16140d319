/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Name;

import lombok.Getter;
import lombok.Setter;

/** Common part of the account levels (customer, customer account, billing account, user account). */
@MappedSuperclass
@Getter
@Setter
public abstract class AccountEntity extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Name name;

    @Embedded
    private Address address;

    @Column(name = "is_company")
    private Boolean isCompany;

    @Enumerated(EnumType.STRING)
    @Column(name = "entity_type")
    private EntityTypeEnum entityType;

    @Column(name = "vat_no")
    private String vatNo;
}
