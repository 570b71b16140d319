/*
 * Maps a distribution company row that holds only its name. Prm rows point to it many-to-one, so
 * one company can serve many PRMs.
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
 * An electricity distribution company, known by its name.
 */
@Entity
@Table(name = "ao_elec_distribution_company")
@AttributeOverride(name = "id", column = @Column(name = "edc_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_elec_distribution_company_seq") })
@Getter
@Setter
public class ElecDistributionCompany extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Declared not null in the column mapping, so each company row needs a name.
    @Column(name = "edc_name", nullable = false)
    private String name;
}
