/*
 * JPA entity for table ct_perte that stores, for an integer transformer power, a no-load loss and
 * a load loss as Doubles, plus an optional validity interval. Instances come from one of three
 * constructors or from the nested builder. The no-arg constructor serves the persistence provider.
 * The three-value constructor leaves id and both dates null. The builder passes its values to the
 * all-args constructor. equals and hashCode cover every field including id, so whether an instance
 * is persisted affects its identity.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Declares a sequence-style generator named ID_GENERATOR that draws values from the database
 * sequence ct_perte_id_seq.
 */
@Entity
@Table(name = "ct_perte")
@GenericGenerator(
        name = "ID_GENERATOR",
        strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ct_perte_id_seq")
        })
public class Perte extends AuditableEntity {

    // Null until assigned, and read by isTransient, equals and hashCode, so assigning it changes
    // both equality and the hash.
    @Id
    @Column(name = "id")
    protected Long id;

    // A primitive int, so it defaults to 0 and cannot hold null, unlike the Double and Date
    // fields.
    @Column(name = "puissance_transformateur")
    private int puissanceTransformateur;

    @Column(name = "perte_a_vide")
    private Double perteAVide;

    @Column(name = "perte_charge")
    private Double perteCharge;

    // Start of the validity period; both bounds may stay null, and this class enforces no order
    // between them.
    @Column(name = "debut_validite")
    private Date debutValidite;

    @Column(name = "fin_validite")
    private Date finValidite;

    // Boxes the two primitive doubles, so neither loss can be null on this path; id is explicitly
    // null and the dates stay null, so the result is transient.
    public Perte(int puissanceTransfo, double perteAVideInterpolated, double perteEnChargeInterpolated) {
        this.id=null;
        this.puissanceTransformateur = puissanceTransfo;
        this.perteAVide = perteAVideInterpolated;
        this.perteCharge = perteEnChargeInterpolated;
    }

    // True until setId or the all-args constructor supplies an id.
    public boolean isTransient() {

        return this.id == null;
    }

    // Each call returns a new builder whose int defaults to 0 and whose object fields default to
    // null.
    public static PerteBuilder builder() {
        return new PerteBuilder();
    }

    @Override
    public Long getId() {
        return id;
    }

    public int getPuissanceTransformateur() {
        return puissanceTransformateur;
    }

    public Double getPerteAVide() {
        return perteAVide;
    }

    public Double getPerteCharge() {
        return perteCharge;
    }

    public Date getDebutValidite() {
        return debutValidite;
    }

    public Date getFinValidite() {
        return finValidite;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public void setPuissanceTransformateur(int puissanceTransformateur) {
        this.puissanceTransformateur = puissanceTransformateur;
    }

    public void setPerteAVide(Double perteAVide) {
        this.perteAVide = perteAVide;
    }

    public void setPerteCharge(Double perteCharge) {
        this.perteCharge = perteCharge;
    }

    public void setDebutValidite(Date debutValidite) {
        this.debutValidite = debutValidite;
    }

    public void setFinValidite(Date finValidite) {
        this.finValidite = finValidite;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Perte)) return false;
        final Perte other = (Perte) o;
        // Also asks the other object, so a subclass that overrides canEqual can refuse equality
        // with a plain Perte and keep the relation symmetric.
        if (!other.canEqual((Object) this)) return false;
        if (this.getPuissanceTransformateur() != other.getPuissanceTransformateur()) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$perteAVide = this.getPerteAVide();
        final Object other$perteAVide = other.getPerteAVide();
        if (this$perteAVide == null ? other$perteAVide != null : !this$perteAVide.equals(other$perteAVide))
            return false;
        final Object this$perteCharge = this.getPerteCharge();
        final Object other$perteCharge = other.getPerteCharge();
        if (this$perteCharge == null ? other$perteCharge != null : !this$perteCharge.equals(other$perteCharge))
            return false;
        final Object this$debutValidite = this.getDebutValidite();
        final Object other$debutValidite = other.getDebutValidite();
        if (this$debutValidite == null ? other$debutValidite != null : !this$debutValidite.equals(other$debutValidite))
            return false;
        final Object this$finValidite = this.getFinValidite();
        final Object other$finValidite = other.getFinValidite();
        if (this$finValidite == null ? other$finValidite != null : !this$finValidite.equals(other$finValidite))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Perte;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getPuissanceTransformateur();
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $perteAVide = this.getPerteAVide();
        result = result * PRIME + ($perteAVide == null ? 43 : $perteAVide.hashCode());
        final Object $perteCharge = this.getPerteCharge();
        result = result * PRIME + ($perteCharge == null ? 43 : $perteCharge.hashCode());
        final Object $debutValidite = this.getDebutValidite();
        result = result * PRIME + ($debutValidite == null ? 43 : $debutValidite.hashCode());
        final Object $finValidite = this.getFinValidite();
        result = result * PRIME + ($finValidite == null ? 43 : $finValidite.hashCode());
        return result;
    }

    public Perte(final Long id, final int puissanceTransformateur, final Double perteAVide, final Double perteCharge, final Date debutValidite, final Date finValidite) {
        this.id = id;
        this.puissanceTransformateur = puissanceTransformateur;
        this.perteAVide = perteAVide;
        this.perteCharge = perteCharge;
        this.debutValidite = debutValidite;
        this.finValidite = finValidite;
    }

    public Perte() {
    }

    // Reusable builder: each setter stores one value and returns this for chaining. build creates
    // a new Perte each time, so setter calls made afterwards leave earlier results untouched.
    public static class PerteBuilder {
        private Long id;
        private int puissanceTransformateur;
        private Double perteAVide;
        private Double perteCharge;
        private Date debutValidite;
        private Date finValidite;

        /**
         * Package-private, so code outside this package gets a builder through Perte.builder().
         */
        PerteBuilder() {
        }

        public PerteBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public PerteBuilder puissanceTransformateur(final int puissanceTransformateur) {
            this.puissanceTransformateur = puissanceTransformateur;
            return this;
        }

        public PerteBuilder perteAVide(final Double perteAVide) {
            this.perteAVide = perteAVide;
            return this;
        }

        public PerteBuilder perteCharge(final Double perteCharge) {
            this.perteCharge = perteCharge;
            return this;
        }

        public PerteBuilder debutValidite(final Date debutValidite) {
            this.debutValidite = debutValidite;
            return this;
        }

        public PerteBuilder finValidite(final Date finValidite) {
            this.finValidite = finValidite;
            return this;
        }

        public Perte build() {
            return new Perte(this.id, this.puissanceTransformateur, this.perteAVide, this.perteCharge, this.debutValidite, this.finValidite);
        }

        public String toString() {
            return "Perte.PerteBuilder(id=" + this.id + ", puissanceTransformateur=" + this.puissanceTransformateur + ", perteAVide=" + this.perteAVide + ", perteCharge=" + this.perteCharge + ", debutValidite=" + this.debutValidite + ", finValidite=" + this.finValidite + ")";
        }
    }

}
