/*
 * Checks the load-curve arithmetic of CdcOptimized on curves built in memory, without a container.
 * The tests cover step detection, peak and off-peak averages, a change to a coarser step, summing
 * two curves, the spring-forward day, the double/byte round trip, annual volume and curve totals.
 * Each test builds its dates with the helper at the end and compares against numbers worked out by
 * hand from the values it sets.
 */
package org.cyberix.rfp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.BinaryCurve;
import org.cyberix.model.rfp.CdcOptimized;
import org.cyberix.model.rfp.Curve;
import org.cyberix.model.rfp.CurveTypeEnum;
import org.cyberix.model.rfp.StepEnum;
import org.junit.jupiter.api.Test;

/** Load-curve computations on curves made here. */
class CdcOptimizedTest {

    /**
     * A fixed midnight start in the Paris zone, so every expectation that depends on the hour or
     * the day is reproducible.
     */
    private static final ZonedDateTime MONDAY = ZonedDateTime.of(2024, 1, 8, 0, 0, 0, 0, ZoneId.of("Europe/Paris"));

    @Test
    void halfHourlyCurveGoesHourlyByAveragingAndKeepsPeakAndOffPeakApart() {
        // 48 half-hour slots make one full day starting at 00:00.
        double[] values = new double[48];
        for (int i = 0; i < 48; i++) {
            // Even slots hold 10 and odd slots are missing, so 24 of the 48 points are present.
            values[i] = i % 2 == 0 ? 10 : Double.NaN;
        }
        // Slot 17 is 08:30; filling it gives 25 present points, which is what count(true) is
        // expected to return.
        values[17] = 30;
        CdcOptimized cdc = new CdcOptimized(dates(MONDAY, 48, 30), values);

        assertEquals(StepEnum.SemiHoraire, cdc.getCdcPas());
        assertEquals(25L, cdc.count(true));
        // The expected peak average covers 13 present points: twelve tens plus the 30, giving 150
        // / 13.
        assertEquals((10 * 12 + 30) / 13.0, cdc.getPeakAverage());
        assertEquals(10.0, cdc.getOffPeakAverage());

        CdcOptimized hourly = CdcOptimized.changerPas(cdc, StepEnum.Horaire);
        assertEquals(24, hourly.getCdcDates().size());
        // Hour 8 averages slot 16 (10) and slot 17 (30) into 20; hour 9 has slot 18 (10) and a
        // missing slot 19, and gives 10, so missing points are left out of the average.
        assertEquals(20.0, hourly.getCdcPuissances().get(8));
        assertEquals(10.0, hourly.getCdcPuissances().get(9));
    }

    @Test
    void sumCountsMissingValuesAsZeroAndNeedsTheSameGrid() {
        CdcOptimized first = new CdcOptimized(dates(MONDAY, 3, 60), new double[] { 1, Double.NaN, 3 });
        CdcOptimized second = new CdcOptimized(dates(MONDAY, 3, 60), new double[] { 10, 20, Double.NaN });

        // A missing value counts as zero in the sum: 1+10, NaN+20 and 3+NaN give 11, 20 and 3.
        assertEquals(Arrays.asList(11.0, 20.0, 3.0), CdcOptimized.sumCdcs(first, second).getCdcPuissances());
        CdcOptimized later = new CdcOptimized(dates(MONDAY.plusHours(1), 3, 60), new double[] { 1, 2, 3 });
        // The same three hourly points shifted by one hour form a different grid, and the sum is
        // refused.
        assertThrows(BusinessException.class, () -> CdcOptimized.sumCdcs(first, later));
    }

    @Test
    void springForwardDayHasTwoHalfHoursLessAndValuesSurviveTheByteForm() {
        ZonedDateTime dstDay = ZonedDateTime.of(2024, 3, 31, 0, 0, 0, 0, ZoneId.of("Europe/Paris"));
        // On this day Paris clocks jump from 02:00 to 03:00, so a half-hourly curve from 00:00 to
        // 23:30 loses the two slots of the missing hour: 48 - 2 = 46.
        CdcOptimized day = new CdcOptimized(StepEnum.SemiHoraire, dstDay, dstDay.withHour(23).withMinute(30), 1.5);

        assertEquals(46, day.getCdcDates().size());
        double[] values = { 1.0, Double.NaN, -2.25 };
        // NaN and a negative value are included to show that both come back unchanged from the
        // byte form.
        assertArrayEquals(values, CdcOptimized.convertBytesToDoubles(CdcOptimized.convertDoublesToBytes(values)));
    }

    @Test
    void annualVolumeScalesTheDaysThePointsCover() {
        // 73 days of 24 hourly points at 1.0 sum to 1752; scaled to a year, 1752 × 365 / 73 =
        // 8760.
        CdcOptimized days73 = new CdcOptimized(StepEnum.Horaire, MONDAY, MONDAY.plusDays(72).withHour(23), 1.0);
        CdcOptimized oneDay = new CdcOptimized(StepEnum.Horaire, MONDAY, MONDAY.withHour(23), 1.0);

        assertEquals(8760.0, days73.calculateHistoricalAnnualEnergyVolume());
        // One day gives 24 × 365 = 8760, so the scaling follows the number of days the points
        // cover, not a fixed period.
        assertEquals(8760.0, oneDay.calculateHistoricalAnnualEnergyVolume());
    }

    @Test
    void curveTotalsTakeTheStepOfTheDatesAndValues() {
        Curve curve = new Curve();
        curve.setCurveType(CurveTypeEnum.CDC);
        // The declared hourly step deliberately disagrees with the dates and the 48 values.
        curve.setStep(StepEnum.Horaire);
        curve.setStartDate(MONDAY);
        curve.setEndDate(MONDAY.withHour(23).withMinute(30));
        curve.setBinaryCurve(new BinaryCurve());
        double[] values = new double[48];
        Arrays.fill(values, 10.0);
        curve.getBinaryCurve().setData(CdcOptimized.convertDoublesToBytes(values));

        CdcOptimized.calculateCurveTotals(curve);

        // Totals recompute the step from the dates and data: 48 points between 00:00 and 23:30 are
        // half-hourly, whatever step was set.
        assertEquals(StepEnum.SemiHoraire, curve.getStep());
        // Each half-hour value counts for half an hour: 48 × 10 × 0.5 = 240.
        assertEquals(240.0, curve.getTotalVolume());
    }

    /**
     * Builds count evenly spaced dates from start, adding minutes so the gaps stay fixed in
     * absolute time.
     */
    private static List<ZonedDateTime> dates(ZonedDateTime start, int count, int stepMinutes) {
        List<ZonedDateTime> dates = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            dates.add(start.plusMinutes((long) i * stepMinutes));
        }
        return dates;
    }
}
