/*
 * Maps one row of the ct_message table to a JPA entity with text fields, a debut and fin date pair
 * and a Long key, and declares a Hibernate sequence generator named ID_GENERATOR over
 * ct_message_id_seq. Lombok writes the accessors, both constructors and equals/hashCode; since
 * callSuper is left at its default of false, fields inherited from AuditableEntity play no part in
 * equality either.
 */
package org.cyberix.model.messagefacture;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.hibernate.id.enhanced.SequenceStyleGenerator;
import org.cyberix.model.AuditableEntity;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ct_message")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = SequenceStyleGenerator.SEQUENCE_PARAM, value = "ct_message_id_seq") })
public class MessageFacture extends AuditableEntity {

    // Equality is based on the message content only, not on the database id
    @EqualsAndHashCode.Exclude
    @Id
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "id_message")
    private String idMessage;

    @Column(name = "source_message")
    private String sourceMessage;

    @Column(name = "police_cible")
    private String policeCible;

    @Column(name = "code_client")
    private String codeClient;

    @Column(name = "type_message")
    private String typeMessage;

    @Column(name = "exploitation")
    private String exploitation;

    @Column(name = "type_energie")
    private String typeEnergie;

    @Column(name = "sensibilite_coupure")
    private String sensibiliteCoupure;

    @Column(name = "bordereau_prefixe")
    private String bordereauPrefixe;

    // Stored as a date without a time of day; nothing here checks that debut falls before fin.
    @Column(name = "debut")
    private LocalDate debut;

    @Column(name = "fin")
    private LocalDate fin;

    @Column(name = "emplacement")
    private String emplacement;

    @Column(name = "logo")
    private String logo;

    @Column(name = "message_complet")
    private String messageComplet;

    // True while no key has been set, as on an instance just made with the no-args constructor.
    public boolean isTransient() {
        return id == null ;
    }
}
