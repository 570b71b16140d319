/*
 * Describes a meter for JSON exchange, with Bean Validation constraints on every field except id.
 */
package eec.epi.dto.compteur;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@lombok.Data
public class CompteurDto implements Serializable {
    Long id;

    /**
     * The counts and coefficient use snake_case JSON names, while gamme and classe keep their
     * field names.
     */
    @JsonProperty("num_compteur")
    @NotNull
    @NotEmpty
    String numCompteur;

    @NotNull
    @JsonProperty("nb_cadrans")
    Integer nbCadrans;

    @NotNull
    @JsonProperty("nb_roues")
    Integer nbRoues;

    @NotNull
    @JsonProperty("nb_fils")
    Integer nbFils;

    @NotNull
    @JsonProperty("coefficient_lecture")
    Integer coefficientLecture;

    /**
     * Must match three digits, a slash and three digits, for example "100/250"; "10/250" fails.
     */
    @NotNull
    @NotEmpty
    @Pattern(regexp = "\\d{3}/\\d{3}")
    String gamme;
    @NotNull
    Float classe;
}
