/*
 * Maps status names to display labels; fromStatus needs an exact, case-sensitive match on the
 * constant name and returns null for an unknown or null status.
 */
package eec.epi.scripts.factu;

import java.util.Arrays;

public enum InvoiceStatusTranslation {
    NEW("Nouveau"),
    DRAFT("BROUILLON"),
    VALIDATED("VALIDÉE"),
    REJECTED("REJETÉE"),
    SUSPECT("Suspect"),
    CANCELED("Annulé");

    private final String translation;

    InvoiceStatusTranslation(String translation) {
        this.translation = translation;
    }

    public String getTranslation() {
        return translation;
    }

    public static InvoiceStatusTranslation fromStatus(String status) {
        return Arrays.stream(InvoiceStatusTranslation.values())
                .filter(invoiceTranslation -> invoiceTranslation.name().equals(status))
                .findFirst()
                .orElse(null);
    }
}
