/*
 * Parses a text like ">= B" into an operator and a reference value, then tests a meter's gamme
 * against it.
 */
package eec.epi.scripts.valo.redevance.matrix;

import eec.epi.constant.enums.script.Operation;
import eec.epi.exception.ScriptBusinessException;

public class GammeComparison {
    private Operation operator;
    private String referenceGamme;

    public static GammeComparison of(String input) {
        // Null is rejected, while an empty text yields null, which the BT line matching treats as
        // fitting any meter.
        if (input == null) {
            throw new ScriptBusinessException("La comparaison de gamme ne peut pas être nulle");
        }
        if (input.isEmpty()) {
            return null;
        }

        // Splitting on a single space needs exactly two parts, so ">=B" and ">=  B" with two
        // spaces are both rejected.
        String[] parts = input.split(" ");
        if (parts.length != 2) {
            throw new ScriptBusinessException("La comparaison de gamme doit respecter le format '>= X' : " + input);
        }

        Operation operator = Operation.fromSymbol(parts[0]);
        String gamme = parts[1];

        return new GammeComparison(operator, gamme );
    }
	/**
	 * Ordering is String.compareTo, character by character: with ">= B" the value "C" passes and
	 * "A" fails, and "10" sorts before "9".
	 */
	public boolean compare(String gamme) {
		switch (operator) {
			case GREATER_THAN_OR_EQUAL:
				return gamme.compareTo(referenceGamme) >= 0;
			case LESS_THAN_OR_EQUAL:
				return gamme.compareTo(referenceGamme) <= 0;
			case GREATER_THAN:
				return gamme.compareTo(referenceGamme) > 0;
			case LESS_THAN:
				return gamme.compareTo(referenceGamme) < 0;
			case EQUAL:
				return gamme.compareTo(referenceGamme) == 0;
			case NOT_EQUAL:
				return gamme.compareTo(referenceGamme) != 0;
			default:
				throw new ScriptBusinessException("Opérateur non supporté : " + operator);
		}
	}

    public GammeComparison(Operation operator, String referenceGamme) {
        this.operator = operator;
        this.referenceGamme = referenceGamme;
    }

	public Operation getOperator() {
		return operator;
	}

    public String getReferenceGamme() {
        return referenceGamme;
    }
}
