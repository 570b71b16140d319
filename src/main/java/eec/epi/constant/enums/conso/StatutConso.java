/*
 * Consumption statuses, each carrying a French label exposed through the Lombok-generated
 * getValue() getter.
 */
package eec.epi.constant.enums.conso;

import lombok.Getter;

@Getter
public enum StatutConso {
    A_VALORISER("à valoriser"),
    A_RECALCULER("à recalculer"),
    VALORISEE("valorisée"),
    INTERMEDIAIRE("intermédiaire"),
    ERREUR("erreur");

    private final String value;

    StatutConso(String value){
        this.value = value;
    }

}
