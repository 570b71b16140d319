/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.catalog;

import java.math.RoundingMode;

/** How amounts are rounded. */
public enum RoundingModeEnum {
    NEAREST(RoundingMode.HALF_UP), DOWN(RoundingMode.DOWN), UP(RoundingMode.UP);

    private final RoundingMode roundingMode;

    RoundingModeEnum(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}
