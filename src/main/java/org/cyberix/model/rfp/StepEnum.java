/*
 * Maps step ids and durations in minutes to six constants. Both lookups scan the constants in
 * order and throw BusinessException when none matches, instead of returning null.
 */
package org.cyberix.model.rfp;

import org.cyberix.admin.exception.BusinessException;

/**
 * Step between two values of a curve, stored by id.
 */
public enum StepEnum {
    /**
     * Ids and durations are each distinct, so both lookups resolve each constant. For example, a
     * duration of 15 gives QuinzeMinutes (id 5), and 1440 gives Journalier (id 6).
     */
    Horaire(1, 60), SemiHoraire(2, 30), DixMinutes(3, 10), CinqMinutes(4, 5), QuinzeMinutes(5, 15), Journalier(6, 1440);

    private final Integer id;
    private final int durationInMinutes;

    StepEnum(Integer id, int durationInMinutes) {
        this.id = id;
        this.durationInMinutes = durationInMinutes;
    }

    public Integer getId() {
        return id;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }

    public static StepEnum fromDurationInMinutes(int durationInMinutes) {
        for (StepEnum step : values()) {
            if (step.durationInMinutes == durationInMinutes) {
                return step;
            }
        }
        throw new BusinessException("No step of " + durationInMinutes + " minutes");
    }

    public static StepEnum fromId(Integer id) {
        for (StepEnum step : values()) {
            // A null id equals no constant and so throws; Curve.getStep checks for null before
            // calling for that reason.
            if (step.id.equals(id)) {
                return step;
            }
        }
        throw new BusinessException("No step with id " + id);
    }
}
