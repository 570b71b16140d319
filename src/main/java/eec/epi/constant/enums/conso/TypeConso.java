/*
 * Consumption types, each with a French description exposed via the Lombok-generated
 * getDescription(); the descriptions separate active, injected and reactive energy, maximum power
 * with and without losses, and cosinus phi.
 */
package eec.epi.constant.enums.conso;

import lombok.Getter;

@Getter
public enum TypeConso {
    ENERGIE_ACTIVE("Energie active"),
    PRODUCTION("Energie active injectée"),
    ENERGIE_ACTIVE_SANS_PERTES("Energie active corrigé avec coefficient de lecture sans pertes"),
    ENERGIE_REACTIVE("Energie reactive corrigé avec coefficient de lecture"),
    PUISSANCE_MAX_ATTEINTE_KVA("Puissance max atteinte sur la période corrigé avec pertes Joules et Fer"),
    PUISSANCE_MAX_ATTEINTE_KW("Puissance max atteinte sur la période sans pertes"),
    COSINUS_PHI("Cosinus Phi");

    private final String description;
    TypeConso(String description){
        this.description = description;
    }
}
