/*
 * Stores one import rejection of a delivery point: its idPds, the error text and a date. This
 * mapping declares no unique constraint on idPds, so replacing the previous rejection is left to
 * the code that writes it. @Builder alone generates no no-argument constructor, and JPA needs one,
 * hence the explicit @NoArgsConstructor next to @AllArgsConstructor.
 */
package org.cyberix.model.pds;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

/**
 * Rejet d'import d'un PDS, remplacé à chaque nouvel import du même idPds.
 */
@Entity
@Table(name = "ct_pds_import_error")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ct_pds_import_error_seq") })
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PdsImportError extends AuditableEntity {

    // A length of Integer.MAX_VALUE removes any practical limit in the mapping; the column type
    // this produces depends on the database dialect.
    @Column(name = "id_pds", length = Integer.MAX_VALUE)
    private String idPds;

    // Declared NOT NULL, but the builder does not require it, so a missing error only shows up
    // when the row is written.
    @Column(name = "error", nullable = false, length = Integer.MAX_VALUE)
    private String error;

    @Column(name = "date")
    private Date date;
}
