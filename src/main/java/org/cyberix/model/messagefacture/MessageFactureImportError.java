/*
 * Maps one row of ct_message_import_error, which records an error text against a message id with
 * an optional date, under a Long key and with a generator tied to ct_message_import_error_id_seq.
 * Lombok's @Builder, backed by the all-args constructor, lets callers assemble an instance field
 * by field.
 */
package org.cyberix.model.messagefacture;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.cyberix.model.AuditableEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ct_message_import_error")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = SequenceStyleGenerator.SEQUENCE_PARAM, value = "ct_message_import_error_id_seq") })
public class MessageFactureImportError extends AuditableEntity {

    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    // Guarded twice: @NotNull for bean validation and nullable = false at the column level; the
    // length given is Integer.MAX_VALUE.
    @NotNull
    @Column(name = "id_message", nullable = false, length = 2147483647)
    private String idMessage;

    @NotNull
    @Column(name = "error", nullable = false, length = 2147483647)
    private String error;

    @Column(name = "date")
    private Date date;

    public boolean isTransient() {
        return id == null;
    }
}
