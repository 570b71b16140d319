/*
 * Maps a read-only Hibernate entity onto the vue_pds_compteur table or view, holding for one idPds
 * a meter number, its installation and removal timestamps, technical characteristics (subscribed
 * power, limiter intensity, dial, wheel and wire counts, range), a validity period and the status,
 * subscription and client codes. Being @Immutable, it has no write path: Hibernate never updates
 * loaded rows, so the setters only affect the in-memory copy. All fields are simple columns, with
 * no associations.
 */
package org.cyberix.model.vue;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Immutable;
import org.cyberix.model.BaseEntity;

@Entity
@Immutable
@Table(name="vue_pds_compteur")
public class VuePdsCompteur extends BaseEntity {

    @Column(name="id_pds",length = 50)
    private String idPds;

    /**
     * A length of 2147483647 is Integer.MAX_VALUE, so the mapping sets no practical size limit on
     * this and the other string columns that use it; the value only matters if Hibernate generates
     * the schema.
     */
    @Column(name="num_compteur", length = 2147483647)
    private String numCompteur;

    /**
     * TIMESTAMP keeps the time of day, unlike debutValidite and finValidite below, which are
     * mapped as DATE and lose the time part.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_pose")
    private Date datePose;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name="date_depose")
    private Date dateDepose;

    /**
     * Held as free text rather than a number, so any arithmetic on it requires parsing and can
     * fail on non-numeric content.
     */
    @Column(name="puissance_souscrite", length = 2147483647)
    private String puissanceSouscrite;

    @Column(name="intensite_limiteur", length = 2147483647)
    private String intensiteLimiteur;

    /**
     * Integer rather than int because a primitive could not hold a null column value; callers must
     * check for null before unboxing.
     */
    @Column(name="nb_cadrans")
    private Integer nbCadrans;

    @Column(name="nb_roues")
    private Integer nbRoues;

    @Column(name="nb_fils")
    private Integer nbFils;

    @Column(name="gamme", length = 2147483647)
    private String gamme;

    /**
     * Only the date part is kept, so a value read back carries no meaningful time of day.
     */
    @Temporal(TemporalType.DATE)
    @Column(name="debut_validite")
    private Date debutValidite;

    @Temporal(TemporalType.DATE)
    @Column(name="fin_validite")
    private Date finValidite;

    /**
     * The status is a plain string of up to 50 characters, not an enum, so the mapping enforces no
     * set of allowed values.
     */
    @Column(name="statut_pds", length = 50)
    private String statutPds;

    @Column(name="code_subscription", length = 50)
    private String codeSubscription;

    @Column(name="code_client", length = 50)
    private String codeClient;

    // GETTERS
    public String getIdPds() {
        return idPds;
    }

    public String getNumCompteur() {
        return numCompteur;
    }

    public Date getDatePose() {
        return datePose;
    }

    public Date getDateDepose() {
        return dateDepose;
    }

    public String getPuissanceSouscrite() {
        return puissanceSouscrite;
    }

    public String getIntensiteLimiteur() {
        return intensiteLimiteur;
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

    public String getGamme() {
        return gamme;
    }

    public Date getDebutValidite() {
        return debutValidite;
    }

    public Date getFinValidite() {
        return finValidite;
    }

    public String getStatutPds() {
        return statutPds;
    }

    public String getCodeSubscription() {
        return codeSubscription;
    }

    public String getCodeClient() {
        return codeClient;
    }


    // SETTERS

    public void setIdPds(String idPds) {
        this.idPds = idPds;
    }

    public void setNumCompteur(String numCompteur) {
        this.numCompteur = numCompteur;
    }

    public void setDatePose(Date datePose) {
        this.datePose = datePose;
    }

    public void setDateDepose(Date dateDepose) {
        this.dateDepose = dateDepose;
    }

    public void setPuissanceSouscrite(String puissanceSouscrite) {
        this.puissanceSouscrite = puissanceSouscrite;
    }

    public void setIntensiteLimiteur(String intensiteLimiteur) {
        this.intensiteLimiteur = intensiteLimiteur;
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

    public void setGamme(String gamme) {
        this.gamme = gamme;
    }

    public void setDebutValidite(Date debutValidite) {
        this.debutValidite = debutValidite;
    }

    public void setFinValidite(Date finValidite) {
        this.finValidite = finValidite;
    }

    public void setStatutPds(String statutPds) {
        this.statutPds = statutPds;
    }

    public void setCodeSubscription(String codeSubscription) {
        this.codeSubscription = codeSubscription;
    }

    public void setCodeClient(String codeClient) {
        this.codeClient = codeClient;
    }

}
