/*
 * Records one failed reading import in ct_releve_import_error, with the reading's source id, its
 * origin, the error text and a date. Built through the Lombok builder and stored with ids from its
 * own sequence.
 */
package org.cyberix.model.releve;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

@Entity
@Table(name = "ct_releve_import_error")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = @Parameter(name = "sequence_name", value = "ct_releve_import_error_id_seq"))
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class ReleveImportError extends AuditableEntity {

  /**
   * Required only at the schema level; unlike error, it has no bean-validation check before
   * persisting.
   */
  @Column(name = "id_origine", length = Integer.MAX_VALUE, nullable = false)
  private String idOrigine;

  @Column(name = "origine")
  private String origine;

  /**
   * NotNull rejects a null message during validation, before the database constraint is reached.
   */
  @NotNull
  @Column(name = "error", length = Integer.MAX_VALUE, nullable = false)
  private String error;

  @Column(name = "date")
  private Date date;

}
