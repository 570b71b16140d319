/*
 * Enum mapping the invoice custom field constant to its string code.
 */
package eec.epi.constant.enums.factu;

import lombok.Getter;

@Getter
public enum CustomFieldsInvoice {
    EXPORT_FACTU("cf_i_export_factu");

    private final String code;

    CustomFieldsInvoice(String code) {
        this.code = code;
    }
}
