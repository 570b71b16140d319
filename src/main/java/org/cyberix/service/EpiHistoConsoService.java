/*
 * Builds one consumption history record per type and poste for a subscription's readings. Readings
 * are grouped by getTypeAndPoste. Each group's period runs from its earliest previous-reading date
 * to its latest current-reading date, and its quantity is the sum of the group's quantities. The
 * estimated flag comes from the reading with the latest current date, and groups whose latest
 * reading began on or before the cutoff year-end are skipped.
 */
package org.cyberix.service;

import eec.epi.Utils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.conso.HistoConso;
import org.cyberix.repository.HistoConsoRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EpiHistoConsoService extends HistoConsoRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiHistoConsoService.class);

    public void create(Subscription subscription, List<Conso> consoList) {
        consoList.stream()
                .collect(Collectors.groupingBy(Conso::getTypeAndPoste))
                .forEach(
                        (typeAndPoste, consos) -> {
                            // get() cannot fail here because groupingBy only creates a group that
                            // holds at least one reading.
                            Conso first = consos.stream().min(Comparator.comparing(Conso::getDatePreviousMesure)).get();
                            Conso last = consos.stream().max(Comparator.comparing(Conso::getDateCurrentMesure)).get();

                            // The test is strict, so a group whose latest reading starts exactly
                            // on the year-end constant is not recorded.
                            if (LocalDate.of(2023,12,31).isBefore(Utils.dateToLocalDate(last.getDatePreviousMesure()))) {

                                // The subscription is reloaded through the entity manager by id,
                                // so the history references a managed instance.
                                HistoConso h = new HistoConso(
                                        getEntityManager().find(Subscription.class, subscription.getId()),
                                        first.getDatePreviousMesure(),
                                        last.getDateCurrentMesure(),
                                        typeAndPoste,
                                        consos.stream()
                                                .map(Conso::getQuantite)
                                                .reduce(BigDecimal.ZERO, BigDecimal::add),
                                        last.isEstime());
                                create(h);
                            }
                        }
                );
    }
}
