/*
 * Enum mapping each account-operation custom field constant to its string code.
 */
package eec.epi.constant.enums.compta;

import lombok.Getter;

@Getter
public enum CustomFieldsAccountOperation {
    EXPORT_COMPTA("cf_ao_export_compta");

    private final String code;

    CustomFieldsAccountOperation(String code) {
        this.code = code;
    }
}
