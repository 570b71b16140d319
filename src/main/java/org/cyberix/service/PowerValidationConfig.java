/*
 * Builds an immutable power-check setting from a context map: a required numeric threshold, an
 * operator defaulting to LESS_THAN and a gap type defaulting to PA_PS, from which the power type
 * is also taken. Instances come only from create, since the constructor is private.
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;

public class PowerValidationConfig {

    private static final String GAP_PARAM = "Ecart";
    private static final String OPERATOR_PARAM = "Operateur";
    private static final String THRESHOLD_PARAM = "valeur";

    private final BigDecimal threshold;
    private final Operator operator;
    private final PuissanceType puissanceType;
    private final GapType gapType;

    private PowerValidationConfig(BigDecimal threshold, Operator operator, PuissanceType puissanceType, GapType gapType) {
        this.threshold = threshold;
        this.operator = operator;
        this.puissanceType = puissanceType;
        this.gapType = gapType;
    }

    /**
     * Create the config from the context map.
     * @param context map holding the threshold, the optional operator and the optional gap type
     * @return the power validation config
     */
    public static PowerValidationConfig create(Map<String, Object> context) {

        Object thresholdValue = context.get(THRESHOLD_PARAM);
        // A missing key yields null, which also fails instanceof, so an absent value and a
        // non-numeric one, such as the string "5", raise the same error.
        if (!(thresholdValue instanceof Number)) {
            throw new BusinessException("Le paramètre '" + THRESHOLD_PARAM + "' est obligatoire");
        }
        // A present value that is not a String fails this cast with a ClassCastException.
        Operator operator = Optional.ofNullable(context.get(OPERATOR_PARAM))
                .map(op -> Operator.fromValue((String) op))
                .orElse(Operator.LESS_THAN);


        // The variable holds a GapType, and the power type passed below is derived from it, so
        // both fields always agree.
        GapType puissanceType = Optional.ofNullable(context.get(GAP_PARAM))
                .map(pt -> GapType.fromValue((String) pt))
                .orElse(GapType.PA_PS);

        // Going through toString keeps the decimal text, so a Double 0.1 becomes exactly 0.1, not
        // its binary expansion.
        return new PowerValidationConfig(new BigDecimal(thresholdValue.toString()), operator, puissanceType.getPuissanceType(), puissanceType);
    }

    public BigDecimal getThreshold() {
        return threshold;
    }

    public Operator getOperator() {
        return operator;
    }

    public PuissanceType getPuissanceType() {
        return puissanceType;
    }

    public GapType getGapType() {
        return gapType;
    }
}
