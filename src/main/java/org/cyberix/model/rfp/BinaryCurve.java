/*
 * Stores the values of one Curve as a single byte array in its own table. The link to the curve is
 * one-to-one, and Curve maps the other side with mappedBy and CascadeType.ALL, so persisting or
 * removing a Curve carries its BinaryCurve along.
 */
package org.cyberix.model.rfp;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * The values of a curve: eight little-endian bytes per value, NaN for a missing one.
 */
@Entity
@Table(name = "ao_binary_curve")
@AttributeOverride(name = "id", column = @Column(name = "bcu_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_binary_curve_seq") })
@Getter
@Setter
public class BinaryCurve extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Owning side of the link: the bcu_curve_id foreign key is in this table, so this field must
    // be set for the link to be written.
    @OneToOne
    @JoinColumn(name = "bcu_curve_id")
    private Curve curve;

    // Holds the whole series at eight bytes per value, so a day at a fifteen-minute step (96
    // values) takes 768 bytes.
    @Column(name = "bcu_data")
    private byte[] data;
}
