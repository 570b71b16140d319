/*
 * Holds one measured value of a reading as strings plus an integer, with each string checked by
 * ValueOfEnum against its enum. Jackson fills it through the no-argument constructor and the
 * annotated setters. The two other constructors build instances in code: one copies a request, the
 * other makes a zero-valued copy of an existing measure.
 */
package eec.epi.dto.releve;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.mesure.Unite;
import eec.epi.dto.mesure.CreateMesureRequestDto;
import eec.epi.validator.ValueOfEnum;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Getter
public class MesureDto {


    @NotBlank
    @JsonProperty("posteHorosaisonnier")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @ValueOfEnum(enumClass = PosteHorosaisonnier.class)
    private String posteHorosaisonnier;

    @NotBlank
    @JsonProperty("natureMesure")
    @JsonFormat(shape =  JsonFormat.Shape.STRING)
    @ValueOfEnum(enumClass = NatureMesure.class)
    private String natureMesure;


    @NotNull
    @JsonProperty("mesure")
    private Integer mesure;

    @NotBlank
    @JsonProperty("unite")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @ValueOfEnum(enumClass = Unite.class)
    private String unite;


    /**
     * Lombok generates only getters here, so these hand-written setters, each with its field's
     * JSON name, are how Jackson assigns the private fields.
     */
    @JsonProperty("posteHorosaisonnier")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void setPosteHorosaisonnier(String posteHorosaisonnier) {
        this.posteHorosaisonnier = posteHorosaisonnier;
    }

    @JsonProperty("natureMesure")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void setNatureMesure( String natureMesure) {
        this.natureMesure = natureMesure;
    }

    @JsonProperty("mesure")
    public void setMesure(Integer mesure) {
        this.mesure = mesure;
    }

    @JsonProperty("unite")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void setUnite( String unite) {
        this.unite = unite;
    }

    /**
     * Keeps the time slot and unit of mes, puts natureMesure.name() in place of the nature and
     * resets the value, so a measure of 120 becomes 0 under the new nature.
     */
    public MesureDto(MesureDto mes , NatureMesure natureMesure) {
        this.posteHorosaisonnier = mes.getPosteHorosaisonnier();
        this.natureMesure = natureMesure.name();
        this.mesure = 0;
        this.unite = mes.getUnite();
    }

    /**
     * Copies the four fields unchanged; building the object this way does not run the validation
     * constraints.
     */
    public MesureDto(CreateMesureRequestDto request) {
        this.posteHorosaisonnier = request.getPosteHorosaisonnier();
        this.natureMesure = request.getNatureMesure();
        this.mesure = request.getMesure();
        this.unite = request.getUnite();
    }

}
