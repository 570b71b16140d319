/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A lot of direct debit requests, written to one file. */
@Entity
@Table(name = "ar_ddrequest_lot")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ar_ddrequest_lot_seq") })
@Getter
@Setter
public class DDRequestLOT extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "payment_created")
    private boolean paymentCreated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ddrequest_builder_id")
    private DDRequestBuilder ddRequestBuilder;

    @OneToMany(mappedBy = "ddRequestLOT", fetch = FetchType.LAZY)
    private List<DDRequestItem> ddrequestItems = new ArrayList<>();
}
