/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An ISO 4217 currency. */
@Entity
@Table(name = "billing_currency")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_currency_seq") })
@Getter
@Setter
public class Currency extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "currency_code", length = 3)
    private String currencyCode;

    @Column(name = "symbol", length = 10)
    private String symbol;
}
