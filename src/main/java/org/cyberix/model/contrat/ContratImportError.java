/*
 * A JPA entity that stores one failed contract import. It keeps the raw identifying values as
 * text, along with a required error message and a date. It inherits its audit fields from
 * AuditableEntity, and isTransient reports whether the row still lacks an id.
 */
package org.cyberix.model.contrat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity

@Table(name = "ct_contrat_import_error")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
    @Parameter(name = "sequence_name", value = "ct_contrat_import_error_id_seq") })
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContratImportError extends AuditableEntity {

    @Id
    @Column(name="id", nullable = false)
    private Long id;

    // A length of Integer.MAX_VALUE gives a text column with no practical size limit. The other
    // string columns do the same.
    @Column(name="id_pds", length = Integer.MAX_VALUE)
    private String idPds;

    @Column(name="user_code", length = Integer.MAX_VALUE)
    private String userCode;

    @Column(name="user_name", length = Integer.MAX_VALUE)
    private String userName;

    @Column(name="subscription_code", length = Integer.MAX_VALUE)
    private String subscriptionCode;

    // The subscription date is kept as the raw text from the import, not as a parsed date.
    @Column(name="subscription_date", length = Integer.MAX_VALUE)
    private String subscriptionDate;

    // The error is required twice over: by bean validation before a write, and by the NOT NULL
    // column in the database.
    @Column(name="error", nullable = false, length = Integer.MAX_VALUE)
    @NotNull
    private String error;

    @Column(name="date")
    private Date date;

    // A null id means the row has not yet been given an identifier, so it is treated as not yet
    // saved.
    public boolean isTransient(){
        return this.id == null;
    }

}
