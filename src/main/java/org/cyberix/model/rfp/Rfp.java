/*
 * Maps an RFP as a row with only the id it inherits from BaseEntity. RfpDetail rows link it to its
 * PRMs, so all per-PRM information about an RFP is reached through those details.
 */
package org.cyberix.model.rfp;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * A request for proposal (RFP), whose details link it to its PRMs.
 */
@Entity
@Table(name = "ao_rfp")
@AttributeOverride(name = "id", column = @Column(name = "rfp_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_rfp_seq") })
@Getter
@Setter
public class Rfp extends BaseEntity {

    // Fixed serial version for Java serialization of the entity.
    private static final long serialVersionUID = 1L;
}
