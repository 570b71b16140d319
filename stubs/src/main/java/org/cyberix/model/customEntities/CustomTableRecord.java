/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.customEntities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** One row of a custom table: the table's code and the row's values by field code, as JSON. */
@Entity
@Table(name = "cust_table_record")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cust_table_record_seq") })
@Getter
@Setter
public class CustomTableRecord extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "table_code", nullable = false)
    private String tableCode;

    @Column(name = "field_values", columnDefinition = "jsonb")
    private String fieldValues;
}
