/*
 * JPA entity for table ing_contract, with ids from sequence ing_contract_seq and Lombok-generated
 * getters and setters. It holds a contract code, the command post it applies to, a price and two
 * timestamps. It is looked up through its single named query.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A contract of an order, one per contract code and command post.
 */
@Entity
@Table(name = "ing_contract")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_contract_seq"),
        }
)
@NamedQueries({
        // Both parameters must be bound. A null code or command post matches no row, because
        // equality with NULL is never true in the query.
        @NamedQuery(name = "ContractIng.getContractByCodeAndCommandPost", query = "SELECT c FROM ContractIng c WHERE c.code = :code AND c.commandPost = :commandPost")
})
@Getter
@Setter
public class ContractIng extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    // A nullable Double, so a contract may have no price at all.
    @Column(name = "price")
    private Double price;

    @Column(name = "command_post")
    private String commandPost;

    // Nothing in this class fills created or updated; whoever saves the row sets them.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created")
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated")
    private Date updated;
}
