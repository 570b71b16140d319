/*
 * Holds a message record bound to JSON. Every field except id is mapped to a snake_case key by
 * @JsonProperty. Lombok @Data generates accessors for the package-private fields.
 */
package eec.epi.dto.messagefacture;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class MessageFactureDto implements Serializable {
    Long id;
    /**
     * idMessage and sourceMessage are the only validated fields: each must be non-null and
     * non-empty when a validator runs.
     */
    @NotNull
    @NotEmpty
    @JsonProperty("id_message")
    String idMessage;
    @NotNull
    @NotEmpty
    @JsonProperty("source_message")
    String sourceMessage;
    @JsonProperty("police_cible")
    String policeCible;
    @JsonProperty("code_client")
    String codeClient;
    @JsonProperty("type_message")
    String typeMessage;
    @JsonProperty("exploitation")
    String exploitation;
    @JsonProperty("type_energie")
    String typeEnergie;
    @JsonProperty("sensibilite_coupure")
    String sensibiliteCoupure;
    @JsonProperty("bordereau_prefixe")
    String bordereauPrefixe;
    @JsonProperty("debut")
    String debut;
    @JsonProperty("fin")
    String fin;
    @JsonProperty("emplacement")
    String emplacement;
    @JsonProperty("logo")
    String logo;
    @JsonProperty("etat")
    String etat;
    @JsonProperty("message_complet")
    String messageComplet;
}
