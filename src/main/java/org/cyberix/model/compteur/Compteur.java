/*
 * JPA entity for table ct_compteur holding a num_compteur string, integer counts for cadrans,
 * roues and fils, a reading coefficient, a gamme string and a Float classe, every field nullable
 * in Java. It offers only a no-arg and an all-args constructor plus plain accessors. equals and
 * hashCode ignore id and compare the seven data fields only. Equality and hash therefore stay the
 * same when an id is assigned.
 */
package org.cyberix.model.compteur;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

/**
 * Declares a sequence-style generator named ID_GENERATOR backed by the database sequence
 * ct_compteur_id_seq.
 */
@Entity
@Table(name = "ct_compteur")
@GenericGenerator(
        name = "ID_GENERATOR",
        strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ct_compteur_id_seq")
        })
public class Compteur extends AuditableEntity {

    // Marked non-nullable in the column mapping but null in Java until set; isTransient reads it.
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    // Length is set to Integer.MAX_VALUE, so the mapping declares no practical size limit; gamme
    // below does the same.
    @Column(name = "num_compteur", length = Integer.MAX_VALUE)
    private String numCompteur;

    @Column(name = "nb_cadrans")
    private Integer nbCadrans;

    @Column(name = "nb_roues")
    private Integer nbRoues;

    @Column(name = "nb_fils")
    private Integer nbFils;

    @Column(name = "coefficient_lecture")
    private Integer coefficientLecture;

    @Column(name = "gamme", length = Integer.MAX_VALUE)
    private String gamme;

    // Boxed Float, so equality goes through Float.equals on bit patterns: NaN equals NaN, and 0.0f
    // differs from -0.0f.
    @Column(name = "classe")
    private Float classe;

    // True until setId or the all-args constructor supplies an id; the no-arg constructor leaves
    // it null.
    public boolean isTransient() {

        return id == null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getNumCompteur() {
        return numCompteur;
    }

    public Integer getNbCadrans() {
        return nbCadrans;
    }

    public Integer getNbRoues() {
        return nbRoues;
    }

    public Integer getNbFils() {
        return nbFils;
    }

    public Integer getCoefficientLecture() {
        return coefficientLecture;
    }

    public String getGamme() {
        return gamme;
    }

    public Float getClasse() {
        return classe;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public void setNumCompteur(String numCompteur) {
        this.numCompteur = numCompteur;
    }

    public void setNbCadrans(Integer nbCadrans) {
        this.nbCadrans = nbCadrans;
    }

    public void setNbRoues(Integer nbRoues) {
        this.nbRoues = nbRoues;
    }

    public void setNbFils(Integer nbFils) {
        this.nbFils = nbFils;
    }

    public void setCoefficientLecture(Integer coefficientLecture) {
        this.coefficientLecture = coefficientLecture;
    }

    public void setGamme(String gamme) {
        this.gamme = gamme;
    }

    public void setClasse(Float classe) {
        this.classe = classe;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Compteur)) return false;
        final Compteur other = (Compteur) o;
        // Also asks the other object, so a subclass overriding canEqual can decline equality and
        // keep the relation symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$nbCadrans = this.getNbCadrans();
        final Object other$nbCadrans = other.getNbCadrans();
        if (this$nbCadrans == null ? other$nbCadrans != null : !this$nbCadrans.equals(other$nbCadrans)) return false;
        final Object this$nbRoues = this.getNbRoues();
        final Object other$nbRoues = other.getNbRoues();
        if (this$nbRoues == null ? other$nbRoues != null : !this$nbRoues.equals(other$nbRoues)) return false;
        final Object this$nbFils = this.getNbFils();
        final Object other$nbFils = other.getNbFils();
        if (this$nbFils == null ? other$nbFils != null : !this$nbFils.equals(other$nbFils)) return false;
        final Object this$coefficientLecture = this.getCoefficientLecture();
        final Object other$coefficientLecture = other.getCoefficientLecture();
        if (this$coefficientLecture == null ? other$coefficientLecture != null : !this$coefficientLecture.equals(other$coefficientLecture))
            return false;
        final Object this$classe = this.getClasse();
        final Object other$classe = other.getClasse();
        if (this$classe == null ? other$classe != null : !this$classe.equals(other$classe)) return false;
        final Object this$numCompteur = this.getNumCompteur();
        final Object other$numCompteur = other.getNumCompteur();
        if (this$numCompteur == null ? other$numCompteur != null : !this$numCompteur.equals(other$numCompteur))
            return false;
        final Object this$gamme = this.getGamme();
        final Object other$gamme = other.getGamme();
        if (this$gamme == null ? other$gamme != null : !this$gamme.equals(other$gamme)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Compteur;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $nbCadrans = this.getNbCadrans();
        result = result * PRIME + ($nbCadrans == null ? 43 : $nbCadrans.hashCode());
        final Object $nbRoues = this.getNbRoues();
        result = result * PRIME + ($nbRoues == null ? 43 : $nbRoues.hashCode());
        final Object $nbFils = this.getNbFils();
        result = result * PRIME + ($nbFils == null ? 43 : $nbFils.hashCode());
        final Object $coefficientLecture = this.getCoefficientLecture();
        result = result * PRIME + ($coefficientLecture == null ? 43 : $coefficientLecture.hashCode());
        final Object $classe = this.getClasse();
        result = result * PRIME + ($classe == null ? 43 : $classe.hashCode());
        final Object $numCompteur = this.getNumCompteur();
        result = result * PRIME + ($numCompteur == null ? 43 : $numCompteur.hashCode());
        final Object $gamme = this.getGamme();
        result = result * PRIME + ($gamme == null ? 43 : $gamme.hashCode());
        return result;
    }

    // Leaves every field null, so the instance starts transient.
    public Compteur() {
    }

    // Stores each argument as given without checks; a non-null id yields a non-transient instance.
    public Compteur(final Long id, final String numCompteur, final Integer nbCadrans, final Integer nbRoues, final Integer nbFils, final Integer coefficientLecture, final String gamme, final Float classe) {
        this.id = id;
        this.numCompteur = numCompteur;
        this.nbCadrans = nbCadrans;
        this.nbRoues = nbRoues;
        this.nbFils = nbFils;
        this.coefficientLecture = coefficientLecture;
        this.gamme = gamme;
        this.classe = classe;
    }
}
