/*
 * Defines the kinds of gap between an achieved and a reference power, each pairing a label with
 * its reference power type and a computation that apply runs.
 */
package org.cyberix.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.function.BiFunction;

public enum GapType {

	PA_PS("PA-PS", PuissanceType.PS, (a, b) -> a.subtract(b)),
	PA_PR("PA-PR", PuissanceType.PR, (a, b) -> a.subtract(b)),
	/**
	 * No function here, because apply divides for this constant itself.
	 */
	PA_DIVIDED_BY_PS("PA/PS",  PuissanceType.PS, null),
	COS_PHI("COSPHI", null, (a, b) -> a);

	private final String label;
	private final PuissanceType puissanceType;

	private final BiFunction<BigDecimal, BigDecimal, BigDecimal> gapComputation;
	
	private GapType(String label,
					PuissanceType puissanceType,
					BiFunction<BigDecimal, BigDecimal, BigDecimal> gapComputation) {
		this.label = label;
		this.puissanceType = puissanceType;
		this.gapComputation = gapComputation;
	}
	
	public PuissanceType getPuissanceType() {
		return puissanceType;
	}

	public String getLabel() {
		return label;
	}

	public static GapType fromValue(String value) {
		// A null or unmatched label falls back to PA_PS.
		return Arrays.stream(GapType.values()).filter(g -> g.getLabel().equals(value)).findFirst().orElse(GapType.PA_PS);
	}

	public BigDecimal apply(BigDecimal achievedPower, BigDecimal referencePower, Integer scale, RoundingMode roundingMode) {
		if(this == GapType.PA_DIVIDED_BY_PS) {
			// A zero reference, 0.00 included, returns null instead of dividing; for example, 5
			// and 2 at scale 2 give 2.50.
			if(BigDecimal.ZERO.compareTo(referencePower) == 0) {
				return null;
			}
			return achievedPower.divide(referencePower, scale, roundingMode);
		}
		return gapComputation.apply(achievedPower, referencePower);
	}

}
