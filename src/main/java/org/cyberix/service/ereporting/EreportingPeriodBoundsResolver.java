package org.cyberix.service.ereporting;

import javax.ejb.Stateless;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

import org.cyberix.model.ereporting.EreportingPeriodicityEnum;
import org.cyberix.model.ereporting.EreportingVatRegime;

/**
 * Resolves the reporting periods of a VAT regime, in the server's time zone: the last closed period
 * is the one just before the period that holds the given instant.
 */
@Stateless
public class EreportingPeriodBoundsResolver {

    /**
     * @return the last period of the regime that ended at or before now, or empty when the regime
     *         has no periodicity
     */
    public Optional<PeriodBounds> resolveLastClosedPeriod(EreportingVatRegime regime, Date now) {
        EreportingPeriodicityEnum periodicity = regime.getPeriodicity();
        if (periodicity == null) {
            return Optional.empty();
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate currentStart = periodicity.startOfPeriod(now.toInstant().atZone(zone).toLocalDate());
        LocalDate lastStart = periodicity.startOfPeriod(currentStart.minusDays(1));
        return Optional.of(new PeriodBounds(Date.from(lastStart.atStartOfDay(zone).toInstant()),
                Date.from(currentStart.atStartOfDay(zone).toInstant())));
    }
}
