/*
 * JPA entity for table ct_compteur_import_error that records an error text and an optional date
 * for a num_compteur string. Both strings are declared non-null for bean validation and in the
 * column mapping. Neither constructor nor the nested builder checks them, so missing values
 * surface only when a validator or the database sees the entity. The builder collects values
 * through chained setters and passes them to the all-args constructor.
 */
package org.cyberix.model.compteur;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

/**
 * Declares a sequence-style generator named ID_GENERATOR backed by the database sequence
 * ct_compteur_import_error_id_seq.
 */
@Entity
@GenericGenerator(
        name = "ID_GENERATOR",
        strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ct_compteur_import_error_id_seq")
        })
@Table(name = "ct_compteur_import_error")
public class CompteurImportError extends AuditableEntity {

    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    // @NotNull takes effect only when a validator runs, not when the field is assigned.
    @NotNull
    @Column(name = "num_compteur", nullable = false, length = Integer.MAX_VALUE)
    private String numCompteur;

    @NotNull
    @Column(name = "error", nullable = false, length = Integer.MAX_VALUE)
    private String error;

    // Optional, with no nullable=false, unlike the two strings above.
    @Column(name = "date")
    private Date date;

    // True until setId or the all-args constructor supplies an id.
    public boolean isTransient() {

        return id == null;
    }

    public static CompteurImportErrorBuilder builder() {
        return new CompteurImportErrorBuilder();
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getNumCompteur() {
        return numCompteur;
    }

    public String getError() {
        return error;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public void setNumCompteur(String numCompteur) {
        this.numCompteur = numCompteur;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public CompteurImportError() {
    }

    public CompteurImportError(final Long id, final String numCompteur, final String error, final Date date) {
        this.id = id;
        this.numCompteur = numCompteur;
        this.error = error;
        this.date = date;
    }

    // Each build creates a new entity from the current values. Unset fields stay null, so an
    // entity built without numCompteur or error breaks its @NotNull constraints.
    public static class CompteurImportErrorBuilder {
        private Long id;
        private String numCompteur;
        private String error;
        private Date date;

        CompteurImportErrorBuilder() {
        }

        public CompteurImportErrorBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public CompteurImportErrorBuilder numCompteur(final String numCompteur) {
            this.numCompteur = numCompteur;
            return this;
        }

        public CompteurImportErrorBuilder error(final String error) {
            this.error = error;
            return this;
        }

        public CompteurImportErrorBuilder date(final Date date) {
            this.date = date;
            return this;
        }

        public CompteurImportError build() {
            return new CompteurImportError(this.id, this.numCompteur, this.error, this.date);
        }

        public String toString() {
            return "CompteurImportError.CompteurImportErrorBuilder(id=" + this.id + ", numCompteur=" + this.numCompteur + ", error=" + this.error + ", date=" + this.date + ")";
        }
    }
}
