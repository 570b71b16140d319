/*
 * Enum mapping each seller custom field constant to its string code.
 */
package eec.epi.constant.enums.compta;

import lombok.Getter;

@Getter
public enum CustomFieldsSeller {
    NUMERO_PIECE_COMPTABLE("cf_numero_piece_comptable");

    private final String code;

    CustomFieldsSeller(String code) {
        this.code = code;
    }
}
