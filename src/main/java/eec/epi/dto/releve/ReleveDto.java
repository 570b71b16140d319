/*
 * Carries one meter reading as received in JSON: identifiers, an enum-checked nature and origin,
 * optional codes and a set of MesureDto values. The date stays a string for binding and
 * validation, and getDateReleveAsDate turns it into a Date on demand. The setters are written by
 * hand with JSON names, so Lombok's @Setter generates none for these fields.
 */
package eec.epi.dto.releve;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.validator.ValueOfEnum;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import org.cyberix.api.dto.BaseEntityDto;

@Getter @Setter
public class ReleveDto extends BaseEntityDto {


    @JsonProperty("id")
    private Long id;
    @NotBlank
    @JsonProperty("numCompteur")
    private String numCompteur;



    /**
     * Only non-blankness is checked here; nothing but getDateReleveAsDate checks the format, and
     * it yields null when the string does not match.
     */
    @NotBlank
    @JsonProperty("dateReleve")
    private String dateReleve;


    @NotBlank
    @JsonProperty("natureReleve")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @ValueOfEnum(enumClass = NatureReleve.class)
    private String natureReleve;

    /**
     * NotNull rather than NotBlank, so an empty string passes.
     */
    @NotNull
    @JsonProperty("idOrigine")
    private String idOrigine;

    @NotBlank
    @JsonProperty("origineReleve")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @ValueOfEnum(enumClass = OrigineReleve.class)
    private String origineReleve;

    @NotBlank
    @JsonProperty("idPds")
    private String idPds;

    @JsonProperty("codeReleve")
    private String codeReleve;
    @JsonProperty("codeObservation")
    private String codeObservation;
    @JsonProperty("codeRfe")
    private String codeRfe;
    @JsonProperty("lot")
    private String lot;
    @JsonProperty("tournee")
    private String tournee;
    @JsonProperty("typeEnergie")
    private String typeEnergie;


    /**
     * MesureDto declares no equals or hashCode, so the set keeps two measures with identical
     * values as distinct entries.
     */
    @NotNull
    @JsonProperty("donneesMesures")
    private Set<MesureDto> donneesMesures;


    /**
     * Parses with a new formatter on each call, since SimpleDateFormat is not thread-safe. The
     * formatter is lenient and uses the default time zone, so "2024-03-05 14:30:00" gives that
     * local instant and "2024-13-01 00:00:00" rolls over into January 2025.
     */
    public Date getDateReleveAsDate() {

        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this.dateReleve);

        } catch (Exception e) {
            return null;
        }
    }

    @JsonProperty("id")
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("numCompteur")
    public void setNumCompteur( String numCompteur) {
        this.numCompteur = numCompteur;
    }

    @JsonProperty("dateReleve")
    public void setDateReleve(String dateReleve) {

        this.dateReleve = dateReleve;
    }

    @JsonProperty("natureReleve")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void setNatureReleve(String natureReleve) {
        this.natureReleve = natureReleve;
    }

    @JsonProperty("idOrigine")
    public void setIdOrigine(String idOrigine) {
        this.idOrigine = idOrigine;
    }

    @JsonProperty("origineReleve")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public void setOrigineReleve(String origineReleve) {
        this.origineReleve = origineReleve;
    }

    @JsonProperty("idPds")
    public void setIdPds(String idPds) {
        this.idPds = idPds;
    }

    @JsonProperty("codeReleve")
    public void setCodeReleve(String codeReleve) {
        this.codeReleve = codeReleve;
    }

    @JsonProperty("codeObservation")
    public void setCodeObservation(String codeObservation) {
        this.codeObservation = codeObservation;
    }

    @JsonProperty("codeRfe")
    public void setCodeRfe(String codeRfe) {
        this.codeRfe = codeRfe;
    }

    @JsonProperty("lot")
    public void setLot(String lot) {
        this.lot = lot;
    }

    @JsonProperty("tournee")
    public void setTournee(String tournee) {
        this.tournee = tournee;
    }

    @JsonProperty("typeEnergie")
    public void setTypeEnergie(String typeEnergie) {
        this.typeEnergie = typeEnergie;
    }

    @JsonProperty("donneesMesures")
    public void setDonneesMesures(Set<MesureDto> donneesMesures) {
        this.donneesMesures = donneesMesures;
    }
}
