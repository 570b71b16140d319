/*
 * Constants each paired with a description via getDescription(); only BASE carries an empty
 * description.
 */
package eec.epi.constant.enums.mesure;

import lombok.Getter;

@Getter
public enum PosteHorosaisonnier {
    BASE(""),
    HP("HP"),
    HC("HC"),
    JOUR("Jour"),
    NUIT("Nuit");

    private final String description;


    PosteHorosaisonnier(String description) {
        this.description = description;
    }
}
