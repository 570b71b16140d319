/*
 * Maps a read-only Hibernate entity onto the vue_releve table or view, one row per measured value:
 * its time-of-use slot, nature, integer reading, surcharge and unit, the Releve it belongs to, and
 * the Conso rows that use it as current or previous measure. Unlike the other view classes, it
 * declares its own @Id field and overrides getId to return it. Because of @Immutable, Hibernate
 * never updates loaded rows, so setter calls only change the in-memory object.
 */
package org.cyberix.model.vue;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.mesure.Unite;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.releve.Releve;

@Entity
@Immutable
@Table(name="vue_releve")
public class VueReleve extends BaseEntity {

    @Id
    @Column(name = "id")
    protected Long id;

    /**
     * Le poste horosaisonnier de la mesure
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "poste_horosaisonnier")
    private PosteHorosaisonnier posteHorosaisonnier;

    /**
     * La nature de la mesure
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "nature_mesure")
    private NatureMesure natureMesure;

    /**
     * La mesure de consommation
     */
    @Column(name = "mesure")
    private Integer mesure;

    /**
     * La surcharge s'il y a une
     */
    @Column(name = "surcharge")
    private Integer surcharge;

    /**
     * L'unite de la mesure
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "unite")
    private Unite unite;

    /**
     * Le relevé auquel la mesure est liée
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @JoinColumn(name = "releve_id")
    private Releve releve;

    /**
     * Les consos qui sont liées à cette mesure
     */
    @OneToMany(mappedBy = "currentMesure", cascade = CascadeType.ALL)
    private List<Conso> currentConsos;

    /**
     * Les consos qui sont liées à cette mesure
     */
    @OneToMany(mappedBy = "previousMesure", cascade = CascadeType.ALL)
    private List<Conso> previousConsos;

    /**
     * Le code d'une subscription
     */
    @Column(name = "code_subscription",length = 50)
    private String codeSubscription;

    /**
     * Le code du client correspondant
     */
    @Column(name = "code_client",length = 50)
    private String codeClient;

    /**
     * c'est un champ qui sera utilisé afin de mettre à jour l'editabilité de toutes les mesures
     * lors d'un changement de l'editabilité d'une releve
     */
    @Column(name="editable")
    private Boolean editable;


    // GETTERS
    public PosteHorosaisonnier getPosteHorosaisonnier() {
        // Enums here are stored by constant name, so renaming a PosteHorosaisonnier, NatureMesure
        // or Unite constant stops existing rows from loading.
        return posteHorosaisonnier;
    }

    public NatureMesure getNatureMesure() {
        return natureMesure;
    }

    /**
     * Returns null when the column is null; being an Integer, the reading holds whole numbers
     * only.
     */
    public Integer getMesure() {
        return mesure;
    }

    public Integer getSurcharge() {
        return surcharge;
    }

    public Unite getUnite() {
        return unite;
    }

    /**
     * The Releve is fetched lazily, on first access inside an open persistence context.
     */
    public Releve getReleve() {
        return releve;
    }

    public List<Conso> getCurrentConsos() {
        // Inverse side of the Conso.currentMesure association (mappedBy): the list is loaded from
        // Conso rows, and changing it writes no foreign key.
        return currentConsos;
    }

    public List<Conso> getPreviousConsos() {
        // Inverse side of Conso.previousMesure, filled the same way as the current consos list.
        return previousConsos;
    }

    public String getCodeSubscription() {
        return codeSubscription;
    }

    public String getCodeClient() {
        return codeClient;
    }

    public Boolean getEditable() {
        // Nullable Boolean; unboxing a null value into a boolean throws NullPointerException.
        return editable;
    }

    // SETTERS
    public void setId(Long id) {
        this.id = id;
    }

    public void setPosteHorosaisonnier(PosteHorosaisonnier posteHorosaisonnier) {
        this.posteHorosaisonnier = posteHorosaisonnier;
    }

    public void setNatureMesure(NatureMesure natureMesure) {
        this.natureMesure = natureMesure;
    }

    public void setMesure(Integer mesure) {
        this.mesure = mesure;
    }

    public void setSurcharge(Integer surcharge) {
        this.surcharge = surcharge;
    }

    public void setUnite(Unite unite) {
        this.unite = unite;
    }

    public void setReleve(Releve releve) {
        this.releve = releve;
    }

    public void setCurrentConsos(List<Conso> currentConsos) {
        this.currentConsos = currentConsos;
    }

    public void setPreviousConsos(List<Conso> previousConsos) {
        this.previousConsos = previousConsos;
    }

    public void setCodeSubscription(String codeSubscription) {
        this.codeSubscription = codeSubscription;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

    public void setEditable(Boolean editable) {
        this.editable = editable;
    }

    @Override
    public Long getId() {
        // Overrides the inherited accessor so that callers read the id mapped in this class.
        return id;
    }
}
