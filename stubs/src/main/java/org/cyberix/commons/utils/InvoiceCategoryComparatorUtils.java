/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.util.Comparator;

import org.cyberix.model.billing.CategoryInvoiceAgregate;

/** Order of the category aggregates on an invoice. */
public final class InvoiceCategoryComparatorUtils {

    private InvoiceCategoryComparatorUtils() {
    }

    /** By the sort index of the invoice category (none last), then by category code. */
    public static Comparator<CategoryInvoiceAgregate> getInvoiceCategoryComparator() {
        return Comparator.comparing((CategoryInvoiceAgregate agregate) -> agregate.getInvoiceCategory() == null ? null : agregate.getInvoiceCategory().getSortIndex(),
            Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(agregate -> agregate.getInvoiceCategory() == null ? null : agregate.getInvoiceCategory().getCode(),
                Comparator.nullsLast(Comparator.naturalOrder()));
    }
}
