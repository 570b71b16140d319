/*
 * Extends a reading with contract number, client names and reading status, which field annotations
 * expose in JSON under snake_case names.
 */
package eec.epi.dto.releve;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReleveContratDto extends ReleveDto {

    @JsonProperty("num_contrat")
    private String numeroContrat;

    @JsonProperty("prenom_client")
    private String prenomClient;

    @JsonProperty("nom_client")
    private String nomClient;

    @JsonProperty("statut_releve")
    private String statutReleve;
}
