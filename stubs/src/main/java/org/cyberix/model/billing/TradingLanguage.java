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

/** A language accounts are invoiced in (ISO 639-2 code, e.g. FRA). */
@Entity
@Table(name = "billing_trading_language")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_trading_language_seq") })
@Getter
@Setter
public class TradingLanguage extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "language_code", length = 3)
    private String languageCode;
}
