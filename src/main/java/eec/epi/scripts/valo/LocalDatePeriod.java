package eec.epi.scripts.valo;

import java.time.LocalDate;

/**
 * Billing days of a price-plan version: start and end as days, the end excluded when counting days.
 */
public class LocalDatePeriod {
    private final LocalDate start;
    private final LocalDate end;

    public LocalDatePeriod(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }
}
