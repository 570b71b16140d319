/*
 * Maps a contractual situation row that holds its segment as free text and points to the
 * EnedisContractualData it belongs to. That data in turn points to a Prm, giving the chain from
 * situation to contractual data to PRM.
 */
package org.cyberix.model.rfp;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * A contractual situation of a PRM's contractual data, with its segment.
 */
@Entity
@Table(name = "ao_contractual_situation")
@AttributeOverride(name = "id", column = @Column(name = "cos_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_contractual_situation_seq") })
@Getter
@Setter
public class ContractualSituation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "cos_segment")
    private String segment;

    // EnedisContractualData has no field back to its situations, so they can only be reached by
    // querying on this link, whose foreign key sits in this table.
    @ManyToOne
    @JoinColumn(name = "cos_enedis_contractual_data_id")
    private EnedisContractualData enedisContractualData;
}
