/*
 * Holds one invoice's report values as strings and turns them into a delimited text row whose
 * columns line up with HEADERS. Callers fill fields through the builder and then call buildLine
 * with the delimiter. buildLine streams 42 fields in a fixed order and passes each through escape
 * before joining them.
 */
package eec.epi.scripts.factu.dto;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor
public class InvoiceReportData {
    /**
     * Column titles for the report's header row, 42 entries. Position i titles the i-th value
     * joined by buildLine, so adding or moving a column means changing both lists the same way.
     */
    public static final String[] HEADERS = {"Exploitation",
            "Police", "Annee_courante", "Mois", "Lot", "Tournee", "Type", "Offre", "Code_tarif_special", "Code_ristourne",
            "Changement_compteur", "Date_changement_PS", "Ancienne_PS", "Nouvelle_PS", "Difference_PS", "Service_rachat_energie_active",
            "Date_activation_service_rachat_energie", "Prix_rachat_energie", "Date_releve_m1", "Date_releve", "Montant_energie_facture",
            "Nb_jours_energie_facturee", "Code_observation", "Code_releve", "Nb_factures_estimees_affilees",
            "Conso_estimee", "Conso_relevee", "Jour_prelevement", "Montant N-1", "Montant M", "Montant M-1", "Montant M-2",
            "Différences et variations (%) entre M et N-1", "différences et variations (%) entre M et M-1",
            "Montant_taxe_communale", "Montant_taxes", "Aides_activees",
            "Ancien_index_rachat", "Nouvel_index_rachat", "Domaine_de_tension", "status", "Motif_de_rejet"};

    /**
     * With the builder, each field the caller does not set starts as an empty string. That keeps
     * the column present in the row.
     */
    @Builder.Default
    private String exploitation = "";
    @Builder.Default
    private String police = "";
    @Builder.Default
    private String invoiceYear = "";
    @Builder.Default
    private String invoiceMonth = "";
    @Builder.Default
    private String lot = "";
    @Builder.Default
    private String tour = "";
    @Builder.Default
    private String type = "";
    @Builder.Default
    private String offer = "";
    @Builder.Default
    private String specialPriceCode = "";
    @Builder.Default
    private String codeRistourne = "";
    @Builder.Default
    private String meterChanged = "";
    @Builder.Default
    private String dateChangePS = "";
    @Builder.Default
    private String lastPS = "";
    @Builder.Default
    private String newPS = "";
    @Builder.Default
    private String psDifference = "";
    @Builder.Default
    private String rachatEnergyActive = "";
    @Builder.Default
    private String rachatEnergyServiceActivationDate = "";
    @Builder.Default
    private String rachatEnergyPrice = "";
    @Builder.Default
    private String collectionDateM1 = "";
    @Builder.Default
    private String collectionDate = "";
    @Builder.Default
    private String energyInvoiceAmount = "";
    @Builder.Default
    private String energyNbDaysInvoiced = "";
    @Builder.Default
    private String observationCode = "";
    @Builder.Default
    private String collectionCode = "";
    @Builder.Default
    private String consecutiveEstimatedInvoicesCount = "";
    @Builder.Default
    private String estimatedConso = "";
    @Builder.Default
    private String realConso = "";
    @Builder.Default
    private String withdrawalDay = "";
    @Builder.Default
    private String n1Amount = "";
    /**
     * This value fills the "Montant M" column, position 30 in both HEADERS and buildLine, between
     * "Montant N-1" and "Montant M-1".
     */
    @Builder.Default
    private String amountWithoutTax = "";
    @Builder.Default
    private String m1Amount = "";
    @Builder.Default
    private String m2Amount = "";
    @Builder.Default
    private String m_2Amount = "";
    @Builder.Default
    private String diffAmountMN1AndVariation = "";
    @Builder.Default
    private String diffAmountMM1AndVariation = "";
    @Builder.Default
    private String municipalTaxAmount = "";
    @Builder.Default
    private String amountTax = "";
    @Builder.Default
    private String subvention = "";
    @Builder.Default
    private String rachatLastIndex = "";
    @Builder.Default
    private String rachatNewIndex = "";
    @Builder.Default
    private String voltageRange = "";
    @Builder.Default
    private String status = "";
    /**
     * The default is a single space, not empty, so a row without a reject reason ends with a space
     * in its last column.
     */
    @Builder.Default
    private String rejectReason = " ";


    /**
     * Builds one data row by passing each field in HEADERS order through escape and joining the
     * results with the given delimiter. It adds no line terminator. For example, with delimiter
     * ";", the first two fields "A" and "B" start the row as "A;B;".
     */
    public String buildLine(String delimiter) {
        return Stream.of(exploitation, police, invoiceYear, invoiceMonth,
                        lot, tour, type, offer, specialPriceCode, codeRistourne, meterChanged, dateChangePS,
                        lastPS, newPS, psDifference, rachatEnergyActive, rachatEnergyServiceActivationDate, rachatEnergyPrice,
                        collectionDateM1, collectionDate, energyInvoiceAmount, energyNbDaysInvoiced, observationCode,
                        collectionCode, consecutiveEstimatedInvoicesCount, estimatedConso, realConso,
                        withdrawalDay, n1Amount, amountWithoutTax, m1Amount, m2Amount,
                        diffAmountMN1AndVariation, diffAmountMM1AndVariation, municipalTaxAmount, amountTax, subvention,
                        rachatLastIndex, rachatNewIndex, voltageRange, status, rejectReason)
                .map(this::escape)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * Makes a value fit in a quoted-field text row. It returns the value unchanged unless it needs
     * quoting.
     */
    private String escape(String value) {
        // A null field, which is possible when it is set to null explicitly, becomes an empty
        // column instead of the text "null".
        if (value == null) {
            return "";
        }
        // The check looks for ";" whatever delimiter buildLine was given. Quotes and line breaks
        // also force quoting, so one value cannot split into two columns or two rows.
        if (value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // Inner quotes are doubled and the whole value is wrapped in quotes. For example,
            // a;"b" becomes "a;""b""".
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
