/*
 * Builds immutable validation settings from a context map of named parameters. create reads each
 * key, uses defaults for optional ones and throws a BusinessException when 'ecart' is absent.
 * Which default period applies depends on whether an articles entry is given.
 */
package org.cyberix.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.BusinessEntity;

public class ValidationConfig {

    /**
     * Keys looked up in the context map passed to create.
     */
    private static final String DOMAINE_TENSION_CODE = "domaineTension";
    private static final String AMOUNT_TO_USE_CODE = "withOrWithoutTax";
    private static final String PREVIOUS_PERIOD_CODE = "previousPeriod";
    private static final String THRESHOLD_CODE = "ecart";
    private static final String ARTICLES = "articles";

    private final ComputationAmount amountToUse;
    private final Double threshold;
    private final Period period;
    private final VoltageRange voltageRange;
    private final Set<String> articlesCode;

    private ValidationConfig(ComputationAmount amountToUse, Double threshold, Period previousPeriod, VoltageRange voltageRange, Set<String> articlesCode) {
        this.amountToUse = amountToUse;
        this.threshold = threshold;
        this.period = previousPeriod;
        this.voltageRange = voltageRange;
        this.articlesCode = articlesCode;
    }

    public static ValidationConfig create(Map<String, Object> context) {
        // A missing voltage domain defaults to BT; a present value must be a String and is parsed
        // by VoltageRange.fromString.
        VoltageRange voltageRange = Optional.ofNullable(context.get(DOMAINE_TENSION_CODE))
                                            .map(range -> VoltageRange.fromString(((String) range)))
                                            .orElse(VoltageRange.BT);
        // A missing amount mode defaults to WITHOUT_TAX; a present value must be a String.
        ComputationAmount amountToUse = Optional.ofNullable(context.get(AMOUNT_TO_USE_CODE))
                                                .map(amount -> ComputationAmount.fromValue(((String) amount)))
                                                .orElse(ComputationAmount.WITHOUT_TAX);
        Period period = getPeriod(context);
        Set<String> articles = getArticlesCode(context);
        // The threshold must be a Double object: an Integer in the map fails the cast with
        // ClassCastException, and a missing or null value raises the BusinessException.
        Double threshold = Optional.ofNullable(context.get(THRESHOLD_CODE))
                .map(amount -> ((Double) amount))
                .orElseThrow(() -> new BusinessException("Le paramètre 'ecart' est obligatoire"));

        return new ValidationConfig(amountToUse, threshold, period, voltageRange, articles);
    }

    private static Period getPeriod(Map<String, Object> context) {
        Period previousPeriod;
        // Only the presence of the articles key decides the default, even when its value is null:
        // with the key, a missing previousPeriod becomes PREVIOUS_YEAR_M1_AND_M2, and without it
        // PREVIOUS_YEAR_AND_M1; an explicit value wins in both cases.
        if (context.containsKey(ARTICLES)) {
            previousPeriod = Optional.ofNullable(context.get(PREVIOUS_PERIOD_CODE))
                                            .map(period -> Period.fromValue(((String) period)))
                                            .orElse(Period.PREVIOUS_YEAR_M1_AND_M2);
        } else {
            previousPeriod = Optional.ofNullable(context.get(PREVIOUS_PERIOD_CODE))
                                        .map(period -> Period.fromValue(((String) period)))
                                        .orElse(Period.PREVIOUS_YEAR_AND_M1);
        }
        return previousPeriod;
    }

    private static Set<String> getArticlesCode(Map<String, Object> context) {
        if (!context.containsKey(ARTICLES)) {
            return Collections.emptySet();
        }
        // The value must be a List of BusinessEntity; codes go into a set, so articles with codes
        // A, B, A give {A, B}.
        return ((List<BusinessEntity>) context.get(ARTICLES)).stream().map(BusinessEntity::getCode).collect(Collectors.toSet());
    }

    public ComputationAmount getAmountToUse() {
        return amountToUse;
    }

    public Double getThreshold() {
        return threshold;
    }

    public Period getPeriod() {
        return period;
    }

    public VoltageRange getVoltageRange() {
        return voltageRange;
    }

    public Set<String> getArticlesCode() {
        return articlesCode;
    }
}
