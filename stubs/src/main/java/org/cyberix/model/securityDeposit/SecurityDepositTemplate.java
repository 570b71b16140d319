/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.securityDeposit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A kind of security deposit, known by its template name; counts the deposits made from it. */
@Entity
@Table(name = "security_deposit_template")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "security_deposit_template_seq") })
@Getter
@Setter
public class SecurityDepositTemplate extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "template_name", unique = true)
    private String templateName;

    @Column(name = "number_of_instantiation")
    private Long numberOfInstantiation;
}
