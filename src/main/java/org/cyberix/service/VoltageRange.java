/*
 * Voltage domains usable as a validation filter; fromString upper-cases its input, so 'hta' gives
 * HTA, and turns unknown names into a BusinessException.
 */
package org.cyberix.service;

import org.cyberix.admin.exception.BusinessException;

public enum VoltageRange {
    BT, HTA, ALL;

    public static VoltageRange fromString(String value) {
        try {
            return VoltageRange.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException exception) {
            throw new BusinessException("Domaine de tension invalide : " + value);
        }
    }
}
