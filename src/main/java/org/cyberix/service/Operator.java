package org.cyberix.service;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Opérateur de comparaison d'une validation : la valeur calculée est comparée au seuil.
 */
public enum Operator {

	LESS_THAN("<"),
	LESS_THAN_OR_EQUAL("<="),
	GREATER_THAN(">"),
	GREATER_THAN_OR_EQUAL(">="),
	EQUAL("=");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	/**
	 * Correspondance exacte sur le symbole ; un symbole inconnu ou null donne LESS_THAN.
	 */
	public static Operator fromValue(String value) {
		return Arrays.stream(values()).filter(o -> o.symbol.equals(value)).findFirst().orElse(LESS_THAN);
	}

	/**
	 * Vrai quand "value symbole threshold" est vérifié, par exemple 3 &lt; 5 pour LESS_THAN(5, 3).
	 */
	public boolean compare(BigDecimal threshold, BigDecimal value) {
		int comparison = value.compareTo(threshold);
		switch (this) {
			case LESS_THAN:
				return comparison < 0;
			case LESS_THAN_OR_EQUAL:
				return comparison <= 0;
			case GREATER_THAN:
				return comparison > 0;
			case GREATER_THAN_OR_EQUAL:
				return comparison >= 0;
			default:
				return comparison == 0;
		}
	}
}
