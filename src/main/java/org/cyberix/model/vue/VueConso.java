/*
 * Maps a read-only Hibernate entity onto the vue_conso table or view: one consumption row with its
 * quantity, the current and previous Mesure it spans, its status and type, and the subscription,
 * client and billing-cycle codes it belongs to. Because of @Immutable, Hibernate never issues
 * UPDATE statements for loaded instances, so the setters only change the in-memory object. Both
 * Mesure links are lazy and are loaded on first access inside an open persistence context.
 */
package org.cyberix.model.vue;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.HugeEntity;
import org.cyberix.model.releve.Mesure;

/**
 * Enum fields are stored by constant name (EnumType.STRING), so renaming a StatutConso or
 * TypeConso constant stops existing rows from loading, while reordering constants is harmless.
 */
@Entity
@Immutable
@HugeEntity
@Table(name = "vue_conso")
public class VueConso extends BaseEntity {

    /**
     * La quantité de la conso
     */
    @Column(name = "quantite")
    private BigDecimal quantite;

    /**
     * La mesure courante
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "current_mesure_id")
    private Mesure currentMesure;

    /**
     * La mesure précédente
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "prev_mesure_id")
    private Mesure previousMesure;

    /**
     * Le statut de la consommation
     */
    @Column(name = "statut")
    @Enumerated(EnumType.STRING)
    private StatutConso statut;

    /**
     * Le type d'une consommation
     */
    @Column(name = "type_conso")
    @Enumerated(EnumType.STRING)
    private TypeConso typeConso;

    /**
     * Le code d'une subscription
     */
    @Column(name = "code_subscription", length = 50)
    private String codeSubscription;

    /**
     * Le code du client correspondant
     */
    @Column(name = "code_client",length = 50)
    private String codeClient;

    /**
     * Le code du cycle de facturation
     */
    @Column(name = "code_billing_cycle",length = 50)
    private String codeBillingCycle;

    /**
     * Un booléen qui indique si le conso est editable ou pas
     */
    @Column(name="editable")
    private Boolean editable;

    // GETTERS
    public BigDecimal getQuantite() {
        // BigDecimal equality depends on scale (1.0 and 1.00 are not equal), so compare quantities
        // with compareTo; the value is null when the column is null.
        return quantite;
    }

    public Mesure getCurrentMesure() {
        // Returns a lazy reference; reading its fields after the persistence context is closed
        // raises a LazyInitializationException.
        return currentMesure;
    }

    public Mesure getPreviousMesure() {
        // Loaded lazily like the current mesure; null when prev_mesure_id is null.
        return previousMesure;
    }

    public StatutConso getStatut() {
        return statut;
    }

    public TypeConso getTypeConso() {
        return typeConso;
    }

    public String getCodeSubscription() {
        return codeSubscription;
    }

    public String getCodeClient() {
        return codeClient;
    }

    public String getCodeBillingCycle() {
        return codeBillingCycle;
    }

    public Boolean getEditable() {
        // Boxed and nullable: unboxing a null value into a boolean throws NullPointerException.
        return editable;
    }

    // SETTERS
    public void setQuantite(BigDecimal quantite) {
        this.quantite = quantite;
    }

    public void setCurrentMesure(Mesure currentMesure) {
        this.currentMesure = currentMesure;
    }

    public void setPreviousMesure(Mesure previousMesure) {
        this.previousMesure = previousMesure;
    }

    public void setStatut(StatutConso statut) {
        this.statut = statut;
    }

    public void setTypeConso(TypeConso typeConso) {
        this.typeConso = typeConso;
    }

    public void setCodeSubscription(String codeSubscription) {
        this.codeSubscription = codeSubscription;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

    public void setCodeBillingCycle(String codeBillingCycle) {
        this.codeBillingCycle = codeBillingCycle;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }
}
