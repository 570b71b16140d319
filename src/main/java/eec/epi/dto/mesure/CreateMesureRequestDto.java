package eec.epi.dto.mesure;

import java.util.Date;

import lombok.Data;

/**
 * Mesure saisie pour une souscription à une date : ajoutée au relevé du même jour, ou dans un nouveau relevé.
 */
@Data
public class CreateMesureRequestDto {
    private String codeSubscription;
    private Date date;
    private String posteHorosaisonnier;
    private String natureMesure;
    private Integer mesure;
    private String unite;
}
