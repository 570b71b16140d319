package org.cyberix.service;

import eec.epi.dto.compta.ComptaExportPageDto;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.repository.ComptaLineRepository;

/**
 * Logique métier pour l'export comptable : validation des entrées et
 * délégation au repository.
 */
@Stateless
public class EpiComptaLineService {

    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    /** Taille de page maximale acceptée par l'export paginé. */
    public static final int MAX_PAGE_SIZE = 1000;

    @Inject
    private ComptaLineRepository comptaLineRepository;

    /**
     * Extrait les lignes comprises entre deux dates
     * (cf. {@link ComptaLineRepository#findBetweenDates}).
     *
     * @param startDate date de debut au format ISO-8601 (yyyy-MM-dd).
     * @param endDate date de fin au format ISO-8601 (yyyy-MM-dd).
     * @return les lignes de la periode.
     * @throws IllegalArgumentException si un parametre est absent ou mal formate.
     */
    public List<Map<String, Object>> findBetweenDates(String startDate, String endDate) {
        Date debut = parseIsoDate(startDate, "startDate");
        Date fin = parseIsoDate(endDate, "endDate");

        // Equal dates are accepted and give a one-day range.
        if (debut.after(fin)) {
            throw new IllegalArgumentException(
                    "startDate doit être antérieure ou égale à endDate");
        }

        return comptaLineRepository.findBetweenDates(debut, fin);
    }

    /**
     * Lit une page de lignes par seek sur la cle primaire
     * croissante (cf. {@link ComptaLineRepository#findPageBetweenDates}).
     *
     * <p>Le maximum de reference est fige au premier appel (maxId == null) :
     * les pages suivantes le passent inchange.
     *
     * @param startDate date de debut ISO-8601 (yyyy-MM-dd), obligatoire.
     * @param endDate date de fin ISO-8601 (yyyy-MM-dd), obligatoire.
     * @param afterId borne exclusive (curseur), 0 pour la premiere page.
     * @param maxId borne de reference renvoyee par la page precedente, ou
     *        null au premier appel.
     * @param pageSize nombre maximal de lignes (1..{@value #MAX_PAGE_SIZE}).
     * @return la page accompagnee du nouveau curseur et des bornes a reutiliser.
     * @throws IllegalArgumentException si un parametre est absent, mal formate
     *         ou incoherent.
     */
    public ComptaExportPageDto findPageBetweenDates(String startDate, String endDate,
            long afterId, Long maxId, int pageSize) {
        Date debut = parseIsoDate(startDate, "startDate");
        Date fin = parseIsoDate(endDate, "endDate");

        if (debut.after(fin)) {
            throw new IllegalArgumentException(
                    "startDate doit être antérieure ou égale à endDate");
        }
        if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException(
                    "pageSize doit être compris entre 1 et " + MAX_PAGE_SIZE);
        }
        // afterId may equal maxId. A null maxId skips the upper-bound checks.
        if (afterId < 0 || (maxId != null && (maxId < 0 || afterId > maxId))) {
            throw new IllegalArgumentException(
                    "afterId et maxId doivent être positifs ou nuls, avec afterId <= maxId");
        }

        // Borne de reference figee au premier appel : les pages suivantes
        // passent maxId inchange.
        long ceiling = maxId != null ? maxId : comptaLineRepository.findMaximumId();

        // Lecture de pageSize + 1 lignes pour savoir s'il reste une page, puis troncature.
        List<Map<String, Object>> rows = comptaLineRepository.findPageBetweenDates(
                debut, fin, afterId, ceiling, pageSize + 1);

        // For example, pageSize 100 with 101 rows read gives more = true and a page of 100.
        boolean more = rows.size() > pageSize;
        // The sublist is copied so the page does not stay a view over the larger list.
        List<Map<String, Object>> page = more ? new ArrayList<>(rows.subList(0, pageSize)) : rows;

        // Each row must carry a numeric "id". An empty page keeps afterId, so calling again with
        // it gives the same empty result.
        long cursor = page.isEmpty() ? afterId : ((Number) page.get(page.size() - 1).get("id")).longValue();

        // The ceiling is returned so the caller can pass it back unchanged as maxId.
        return new ComptaExportPageDto(page, cursor, ceiling, more);
    }

    private Date parseIsoDate(String value, String paramName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Le paramètre " + paramName + " est obligatoire (format attendu : yyyy-MM-dd)");
        }
        try {
            // The value is trimmed, then parsed strictly as yyyy-MM-dd, so a single-digit month or
            // day is rejected.
            return Date.valueOf(LocalDate.parse(value.trim(), ISO_DATE));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    "Le paramètre " + paramName + " est invalide (format attendu : yyyy-MM-dd) : " + value);
        }
    }
}
