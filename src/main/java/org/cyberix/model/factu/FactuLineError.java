/*
 * Stores one invoice whose Factu export failed, as a row with the key fields of the Factu line it
 * would have produced and the error text.
 */
package org.cyberix.model.factu;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.AuditableEntity;

/**
 * Facture dont l'export Factu a échoué : les clés de la ligne Factu qu'elle aurait donnée et le message d'erreur.
 */
@Entity
@Table(name = "ct_factu_error")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ct_factu_error_seq") })
@Getter
@Setter
public class FactuLineError extends AuditableEntity {

    @Column(name = "offre")
    private String offre;

    // Numeric keys use Integer wrappers, so a key that is absent stays null instead of becoming 0.
    @Column(name = "numero_client")
    private Integer numeroClient;

    @Column(name = "numero_payeur")
    private Integer numeroPayeur;

    @Column(name = "numero_police")
    private Integer numeroPolice;

    @Column(name = "numero_facture")
    private Integer numeroFacture;

    // columnDefinition text: the database uses its text type, so this mapping sets no length cap
    // on the message.
    @Column(name = "error_message", columnDefinition = "text")
    private String errorMessage;
}
