/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model;

/** Taxable person status of an account for VAT reporting. */
public enum TaxablePersonStatusEnum {
    TAXABLE_PERSON, NON_TAXABLE_PERSON
}
