/*
 * Maps each special tariff code to the invoice discount it grants, keyed by accounting article
 * code, plus a display label. Each constant stores a code string, an immutable article-to-discount
 * map built with Map.of, and a label. fromCode resolves a raw code case-insensitively to its
 * constant, or to null when nothing matches. Constants for BT articles come first, followed by
 * constants for HTA articles.
 */
package eec.epi.scripts.factu;

import java.util.Arrays;
import java.util.Map;

public enum TariffsSpecial {

	/**
	 * Each map key is an accounting article code and each value is the discount code applied to
	 * lines of that article.
	 */
	CODE_04("04", Map.of("AR_BT_TAX_COM", "REMISE_INVOICE_LINE_100"), "Consulats et CPS"),
	/**
	 * The code is the lowercase "2x"; fromCode ignores case, so "2X" also resolves here.
	 */
	CODE_2X("2x", Map.of("AR_BT_UD_PRIME_FIXE", "REMISE_INVOICE_LINE_100",
			"AR_BT_UD_EA", "REMISE_INVOICE_LINE_100",
			"AR_BT_RED_CPT", "REMISE_INVOICE_LINE_100",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_100_MINO"), "Cadre"),
	CODE_6X("6x", Map.of("AR_BT_UD_PRIME_FIXE", "REMISE_INVOICE_LINE_50",
			"AR_BT_UD_EA", "REMISE_INVOICE_LINE_50",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_50_MINO"), "Agent"),
	CODE_RP("RP", Map.of(
			"AR_BT_UD_EA", "REMISE_INVOICE_LINE_50",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_50_MINO"
	), "Île Ouen"),

	/**
	 * Has the same article map as CODE_2X and differs only in code and label.
	 */
	CODE_98(
			"98", Map.of("AR_BT_UD_PRIME_FIXE", "REMISE_INVOICE_LINE_100",
					"AR_BT_UD_EA", "REMISE_INVOICE_LINE_100",
					"AR_BT_RED_CPT", "REMISE_INVOICE_LINE_100",
					"AR_BT_EST1", "REMISE_INVOICE_LINE_100_MINO"), "Contrat EEC"),
	CODE_99("99", Map.of("AR_BT_UD_PRIME_FIXE", "REMISE_INVOICE_LINE_100",
			"AR_BT_UD_EA", "REMISE_INVOICE_LINE_100",
			"AR_BT_RED_CPT", "REMISE_INVOICE_LINE_100",
			"AR_BT_TAX_COM", "REMISE_INVOICE_LINE_100",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_100_MINO"), "Non facturé"),
	/**
	 * Empty map and empty label: "KM" resolves, but it maps no article to a discount.
	 */
	CODE_KM("KM", Map.of(), ""),
	/**
	 * The constant name and its code differ: fromCode("DA") returns this constant, and
	 * fromCode("RA") returns null.
	 */
	CODE_RA("DA", Map.of(
			"AR_BT_UP_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_UP_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_33_8_MINO"
	), "Aquacole"),
	CODE_RH("DH", Map.of(
			"AR_BT_UP_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_UP_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_33_8_MINO"
	), "Hôtellerie"),
	CODE_RI("DI", Map.of(
			"AR_BT_UP_EA", "REMISE_INVOICE_LINE_5_5",
			"AR_BT_UP_PRIME_FIXE", "REMISE_INVOICE_LINE_5_5",
			"AR_BT_TAX_COM", "REMISE_INVOICE_LINE_5_5",
			"AR_BT_EST1", "REMISE_INVOICE_LINE_5_5_MINO"
	), "Industrie"),

	/**
	 * HTA constants from here use the AR_HTA_ article codes, so a line with a BT article finds no
	 * entry in their maps.
	 */
	CODE_01("01", Map.of("AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_100"), "Feux de signalisation"),
	CODE_03("03", Map.of("AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_100"), "Éclairage publique"),
	/**
	 * CODE_FA and CODE_LA share both their maps and their "Aquacole" label, so labels do not
	 * identify a constant on their own.
	 */
	CODE_FA("FA", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_33_8_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_33_8"
	), "Aquacole"),
	CODE_FH("FH", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_33_8_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_33_8"
	), "Hôtellerie"),
	CODE_FI("FI", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_5_5_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_5_5"
	), "Industrie"),
	CODE_LA("LA", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_33_8_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_33_8"
	), "Aquacole"),
	CODE_LH("LH", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_33_8",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_33_8_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_33_8"
	), "Hôtellerie"),
	CODE_LI("LI", Map.of(
			"AR_HTA_EA", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_PRIME_FIXE", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_PEN_PUI", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_TAX_COM", "REMISE_INVOICE_LINE_5_5",
			"AR_HTA_MINO_COUT_EA", "REMISE_INVOICE_LINE_5_5_MINO",
			"AR_HTA_MAJO_COUT_EA", "REMISE_INVOICE_LINE_5_5"
	), "Industrie");

	private final String code;
	/**
	 * Holds the Map.of instance, which throws UnsupportedOperationException on any write, so
	 * callers cannot change a tariff's discounts through the getter.
	 */
	private final Map<String, String> eligibleArticles;
	private final String label;

	/**
	 * Scans values() in declaration order and returns the first code that equals the input
	 * ignoring case; a null input matches nothing and yields null.
	 */
	public static TariffsSpecial fromCode(String code) {
		return Arrays.stream(values())
				.filter(t -> t.code.equalsIgnoreCase(code))
				.findFirst()
				.orElse(null);
	}

	public String getCode() {
		return code;
	}

	public Map<String, String> getEligibleArticles() {
		return eligibleArticles;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Map.of rejects duplicate keys with an exception during enum initialisation, so each article
	 * code may appear at most once per constant.
	 */
	TariffsSpecial(String code, Map<String, String> eligibleArticles, String label) {
		this.code = code;
		this.eligibleArticles = eligibleArticles;
		this.label = label;
	}
}
