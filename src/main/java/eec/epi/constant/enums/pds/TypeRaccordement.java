/*
 * Lists the connection types, each identified by a one-letter code that fromValue maps back to its
 * constant.
 */
package eec.epi.constant.enums.pds;

import java.util.stream.Stream;

public enum TypeRaccordement {
    DEFAUT("D"),
    BORNE_POSTE("B"),
    PRIVE("P");

    private final String value;

    TypeRaccordement(String value) {
        this.value = value;
    }

    /**
     * Scans every constant and compares its code with equals, so the match is exact and
     * case-sensitive: "B" gives BORNE_POSTE, but "b" does not match. Null or an unknown code
     * throws IllegalArgumentException.
     */
    public static TypeRaccordement fromValue(String value) {
        return Stream.of(TypeRaccordement.values())
                .filter(type -> type.getValue().equals(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Valeur inconnue : " + value));
    }

    public String getValue() {
        return value;
    }
}
