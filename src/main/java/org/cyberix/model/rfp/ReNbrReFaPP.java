/*
 * Maps one count of sites for a profile, a power range, a day and a supplier, all held as plain
 * text or number columns with no links to other entities. Its date fields are LocalDateTime, which
 * needs no @Temporal, unlike the Date fields of Prm and RfpDetail.
 */
package org.cyberix.model.rfp;

import java.time.LocalDateTime;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * Number of sites of a profile and power range on a day, for a supplier.
 */
@Entity
@Table(name = "ao_re_nbr_re_fa_pp")
@AttributeOverride(name = "id", column = @Column(name = "rnr_id"))
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ao_re_nbr_re_fa_pp_seq") })
@Getter
@Setter
public class ReNbrReFaPP extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "rnr_profil")
    private String profil;

    @Column(name = "rnr_plage_puissance")
    private String plagePuissance;

    // A LocalDateTime, so the day is stored with a time part. Two rows for the same day but
    // different times hold different values.
    @Column(name = "rnr_date")
    private LocalDateTime date;

    @Column(name = "rnr_fournisseur")
    private String fournisseur;

    @Column(name = "rnr_archived")
    private boolean archived;

    // Boxed Long, so a missing count stays null instead of becoming 0.
    @Column(name = "rnr_nb_site")
    private Long nbSite;

    @Column(name = "rnr_created_by")
    private String createdBy;

    @Column(name = "rnr_created_at")
    private LocalDateTime createdAt;

    @Column(name = "rnr_updated_by")
    private String updatedBy;

    @Column(name = "rnr_updated_at")
    private LocalDateTime updatedAt;
}
