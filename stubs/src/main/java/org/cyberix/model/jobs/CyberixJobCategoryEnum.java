/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

/** The platform's job categories. */
public enum CyberixJobCategoryEnum implements JobCategoryEnum {
    RATING, INVOICING, IMPORT_HIERARCHY, MEDIATION, ACCOUNTING, PAYMENT, DUNNING, UTILS;

    @Override
    public String getName() {
        return name();
    }
}
