/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A commercial offer that subscriptions are made to. */
@Entity
@Table(name = "cat_offer_template")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "cat_offer_template_seq") })
public class OfferTemplate extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
