/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.filter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A named selection of entities, given as a JPQL query. */
@Entity
@Table(name = "adm_filter")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "adm_filter_seq") })
@Getter
@Setter
public class Filter extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "query", length = 4000)
    private String query;
}
