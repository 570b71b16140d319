/*
 * A JPA entity for one measured value of a reading, stored in ct_mesure. When an override value is
 * present it takes precedence over the raw measure through getMesureEffective. Each measure
 * belongs to one Releve and is referenced by Conso records, either as their current or as their
 * previous measure. Lombok's generated toString, equals and hashCode leave out the parent reading.
 */
package org.cyberix.model.releve;

import com.fasterxml.jackson.annotation.JsonIgnore;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.mesure.Unite;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;
import org.cyberix.model.conso.Conso;

@Entity
@Table(name = "ct_mesure")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ct_mesure_id_seq") })
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString(exclude = "releve")
@EqualsAndHashCode(callSuper = false, exclude = "releve")
public class Mesure extends AuditableEntity {

	@Id
	@Column(name = "id")
	protected Long id;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "poste_horosaisonnier")
	private PosteHorosaisonnier posteHorosaisonnier;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "nature_mesure")
	private NatureMesure natureMesure;
	
	@Column(name = "mesure")
	private Integer mesure;
	
	/**
	 * Valeur pour surcharger
	 */
	@Column(name = "surcharge")
	private Integer surcharge;
	
	/**
	 * Motif de la surcharge
	 */
	@Column(name = "motif_surcharge")
	private String motifSurcharge;
	
	/**
	 * Date modification de la surcharge
	 */
	@Column(name = "date_surcharge")
	private Date dateSurcharge;
	
	/**
	 * Utilisateur qui a validé ou créé la surcharge
	 */
	@Column(name = "user_surcharge")
	private String userSurcharge;	

	/**
	 * Unité de la mesure
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "unite")
	private Unite unite;	
	
	/**
	 * Liens avec le relevé de la mesure 
	 */
	@ManyToOne(cascade = { CascadeType.MERGE, CascadeType.PERSIST })
    @JoinColumn(name = "releve_id")
	private Releve releve;

	// JsonIgnore keeps these consumption lists out of JSON output. CascadeType.ALL propagates
	// every entity operation on this measure to the Conso rows that point to it as their current
	// measure.
	@JsonIgnore
	@OneToMany(mappedBy = "currentMesure", cascade = CascadeType.ALL)
	private List<Conso> currentConsos; 
	
	// Same as the current list, but for Conso rows that point to this measure as their previous
	// one.
	@JsonIgnore
	@OneToMany(mappedBy = "previousMesure", cascade = CascadeType.ALL)
	private List<Conso> previousConsos; 
	
	
	/** 
	 * next mesure with a mesure at 0 as mesure
	 * @param currentMesure the current mesure
	 */
	public Mesure(Mesure currentMesure) {
		// Copies only the hourly-seasonal slot, nature and unit. The id, reading and override
		// fields stay null, so the copy is transient. For example, copying a measure of 1500 kWh
		// on some slot gives the same slot and unit with a measure of 0.
		super();
		this.posteHorosaisonnier = currentMesure.getPosteHorosaisonnier();
		this.natureMesure = currentMesure.getNatureMesure();
		this.mesure = 0;
		this.unite = currentMesure.getUnite();
	}

	// An override wins whenever it is non-null, even when it is 0. With a measure of 1200 and an
	// override of 1180 this returns 1180. With no override it returns the raw measure, which may
	// itself be null.
	public Integer getMesureEffective() {
        if(surcharge != null) {
            return surcharge;
        }
        return mesure;
    }
	
	// True until an id has been assigned, which the copy constructor never does.
	public boolean isTransient() {
        return id == null;
    }
	
}
