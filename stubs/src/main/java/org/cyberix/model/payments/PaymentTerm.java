/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** Payment terms printed on invoices. */
@Entity
@Table(name = "ar_payment_term")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ar_payment_term_seq") })
@Getter
@Setter
public class PaymentTerm extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** Description by language code (FRA, ENG, ...). */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ar_payment_term_i18n", joinColumns = @JoinColumn(name = "payment_term_id"))
    @MapKeyColumn(name = "language_code")
    @Column(name = "description")
    private Map<String, String> descriptionI18n = new HashMap<>();
}
