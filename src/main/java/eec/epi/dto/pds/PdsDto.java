/*
 * Carries one record between JSON and Java: Jackson maps the snake_case keys named in
 * @JsonProperty onto the camelCase fields, Lombok @Data generates getters, setters, equals,
 * hashCode and toString, and the javax.validation annotations set limits that apply only when a
 * validator runs on the object.
 */
package eec.epi.dto.pds;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Data
public class PdsDto {
    /**
     * Has no constraint, so it may be null even in a validated payload.
     */
    private Long id;
    @JsonProperty("num_contrat")
    private String numContrat;
    @NotNull
    @NotEmpty
    @Size(max = 50)
    @JsonProperty("id_pds")
    private String idPds;
    @NotNull
    @NotEmpty
    private String exploitation;
    @NotNull
    @NotEmpty
    @Size(max = 50)
    private String branchement;
    @NotNull
    @NotEmpty
    @Size(max = 50)
    private String tableau;
    @Size(max = 4000)
    @JsonProperty("info_adresse")
    private String infoAdresse;
    /**
     * Unlike the neighbouring address fields, this one has no length limit.
     */
    @JsonProperty("info_adresse2")
    private String infoAdresse2;
    @Size(max = 4000)
    private String adresse_1;
    @Size(max = 4000)
    private String adresse_2;
    @Size(max = 4000)
    private String adresse_3;
    @Size(max = 4000)
    private String adresse_4;
    @Size(max = 100)
    private String commune;
    @Size(max = 100)
    private String quartier;
    @NotNull
    @JsonProperty("puissance_transformateur")
    private Long puissanceTransformateur;
    /**
     * Kept as a String, so any non-empty text passes, not only true or false.
     */
    @NotNull
    @NotEmpty
    @JsonProperty("is_transfo_avant_branchement")
    private String isTransfoAvantBranchement;
    @NotNull
    @JsonProperty("transformateur_intensite")
    private Boolean transformateurIntensite;
    @NotNull
    @JsonProperty("longueur_conducteur")
    private Long longueurConducteur;
    /**
     * Dates are plain strings, and no format is checked.
     */
    @JsonProperty("date_resiliation_contrat")
    private String dateResiliationContrat;
    @NotNull
    @JsonProperty("type_raccordement")
    private String typeRaccordement;
    @NotNull
    @JsonProperty("coef_tan_phi")
    private Boolean coefTanPhi;
    @NotNull
    @JsonProperty("prime_mensuel_raccordement")
    private Long primeMensuelRaccordement;
    @NotNull
    @JsonProperty("prime_mensuel_transformation")
    private Long primeMensuelTransformation;
    @JsonProperty("debut_validite")
    private String debutValidite;
    @JsonProperty("fin_validite")
    private String finValidite;
    @JsonProperty("statut_pds")
    private String statutPds;
    /**
     * Boxed, so a missing key stays null rather than 0.0.
     */
    @JsonProperty("cf_puissance_souscrite")
    private Double cfPuissanceSouscrite;

}
