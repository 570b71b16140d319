package org.cyberix.service;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Montants d'une facture, lus par une expression constructeur JPQL.
 */
@Getter
@AllArgsConstructor
public class InvoiceSummary {
    private Long id;
    private String invoiceNumber;
    private BigDecimal amountWithTax;
    private BigDecimal amountWithoutTax;
}
