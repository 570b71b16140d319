package org.cyberix.enumeration;

/**
 * How a terminal came in, by the product its subscription bills it under; the value is stored as
 * the terminal's type.
 */
public enum Offer {

    /** Declared by the customer (self-declaration file). */
    SELF_DECLARATION("PR_SELF_DECLARATION"),
    /** Reported by the SLM server (monthly report). */
    SLM_SERVER("PR_SLM_SERVER");

    private final String value;

    Offer(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
