/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

/** How rated transactions are grouped by date into invoice lines. */
public enum DateAggregationOption {
    NO_DATE_AGGREGATION, MONTH_OF_USAGE_DATE
}
