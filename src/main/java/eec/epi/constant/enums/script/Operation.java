/*
 * Maps the comparison symbols found in price-plan values to constants, and fromSymbol is the only
 * lookup: it matches whole symbols exactly.
 */
package eec.epi.constant.enums.script;

import eec.epi.exception.ScriptBusinessException;

/**
 * Comparison operators written as their symbol in price-plan values, e.g. ">= B".
 */
public enum Operation {

    GREATER_THAN_OR_EQUAL(">="),
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    EQUAL("="),
    NOT_EQUAL("!=");

    private final String symbol;

    Operation(String symbol) {
        this.symbol = symbol;
    }

    /**
     * The match is exact and case-sensitive, so ">=" never resolves to GREATER_THAN, and a null,
     * padded or unknown symbol throws ScriptBusinessException.
     */
    public static Operation fromSymbol(String symbol) {
        for (Operation operation : values()) {
            if (operation.symbol.equals(symbol)) {
                return operation;
            }
        }
        throw new ScriptBusinessException("Opérateur inconnu : " + symbol);
    }
}
