package org.cyberix.service;

import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.math.BigDecimal;
import java.util.Date;
import java.util.function.BiFunction;

import org.cyberix.model.billing.Subscription;

public enum PuissanceType {

    /**
     * PS and PA read the same custom field at the invoice date, while PR reads its field without a
     * date.
     */
    PS(((subscription, date) -> subscription.getCfValue(CustomFieldsSubscription.PUISSANCE_SOUSCRITE.getCode(), date))),
    PR(((subscription, date) -> subscription.getCfValue(CustomFieldsSubscription.PUISSANCE_RESERVEE.getCode()))),
    PA(((subscription, date) -> subscription.getCfValue(CustomFieldsSubscription.PUISSANCE_SOUSCRITE.getCode(), date)));

    private final BiFunction<Subscription, Date, Object> puissanceFunction;


    PuissanceType(BiFunction<Subscription, Date, Object> puissanceFunction) {
        this.puissanceFunction = puissanceFunction;
    }

    /**
     * Get the reference power for the given subscription at the given date
     * @param subscription subscription to get the reference power for
     * @param invoiceDate date of the invoice
     * @return the reference power, or null if not available
     */
    public BigDecimal getReferencePower(Subscription subscription, Date invoiceDate) {
        // Only BigDecimal, Double and Long values are converted. A missing value or any other
        // type, such as Integer or String, gives null. subscription must not be null.
        if (subscription.getCfValues() != null) {
            Object cfValue = puissanceFunction.apply(subscription, invoiceDate);
            if (cfValue instanceof BigDecimal) {
                return (BigDecimal) cfValue;
            }
            else if (cfValue instanceof Double) {
                return BigDecimal.valueOf((Double) cfValue);
            }
            else if (cfValue instanceof Long) {
                return BigDecimal.valueOf((Long) cfValue);
            }
        }
        return null;
    }

}
