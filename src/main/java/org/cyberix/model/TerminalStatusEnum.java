package org.cyberix.model;

/**
 * Status of a terminal, stored by name in Terminal.status.
 */
public enum TerminalStatusEnum {
    ACTIVE, DECOMMISSIONED, LOST
}
