package eec.epi.dto.mesure;

import lombok.Data;

/**
 * surcharge : un entier, un texte numérique ou une liste dont le premier entier est retenu.
 */
@Data
public class SurchargeRequestDto {
    private Long id;
    private Object surcharge;
    private String motif;
}
