/*
 * Maps the contractual data held by the distributor as a row linked to one Prm.
 * ContractualSituation rows point back to it, so several situations can hang off one record.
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
 * The contractual data the distributor holds for a PRM.
 */
@Entity
@Table(name = "ao_enedis_contractual_data")
@AttributeOverride(name = "id", column = @Column(name = "ecd_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_enedis_contractual_data_seq") })
@Getter
@Setter
public class EnedisContractualData extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Many-to-one with the foreign key in this table, so one PRM may have several contractual data
    // rows.
    @ManyToOne
    @JoinColumn(name = "ecd_prm_id")
    private Prm prm;
}
