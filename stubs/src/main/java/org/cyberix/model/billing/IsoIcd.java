/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An ISO 6523 identification scheme (SIREN, ...) of registration numbers. */
@Entity
@Table(name = "billing_iso_icd")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_iso_icd_seq") })
public class IsoIcd extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
