/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A payment means of the UNTDID 4461 code list. */
@Entity
@Table(name = "billing_untdid_payment_means")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_untdid_payment_means_seq") })
@Getter
@Setter
public class UntdidPaymentMeans extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code", length = 10)
    private String code;

    @Column(name = "code_name", length = 255)
    private String codeName;
}
