/*
 * Exports BT billing lines between two ISO dates, either as one list or page by page. Date strings
 * are checked and converted to java.sql.Date here before the repository is called. The paged
 * variant hands the raw parameters to FactuExportPagination, together with the repository's
 * maximum-id and page queries as callbacks.
 */
package org.cyberix.service;

import eec.epi.dto.factu.FactuExportPageDto;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.repository.FactuLineBtRepository;

/**
 * Export des lignes de facturation BT sur une période.
 */
@Stateless
public class EpiFactuLineBtService {

    /**
     * ISO_LOCAL_DATE accepts only the yyyy-MM-dd form, with no time or offset.
     */
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    @Inject
    private FactuLineBtRepository factuLineBtRepository;

    /**
     * Retourne les lignes de facturation BT entre startDate et endDate
     * (dates au format ISO, ex. "2024-01-01").
     */
    public List<Map<String, Object>> findBetweenDates(String startDate, String endDate) {
        // Both dates are parsed before they are compared, so a missing or malformed parameter is
        // reported first. Equal dates pass, which allows a one-day range.
        Date debut = parseIsoDate(startDate, "startDate");
        Date fin = parseIsoDate(endDate, "endDate");
        if (debut.after(fin)) {
            throw new IllegalArgumentException("startDate doit être antérieure ou égale à endDate");
        }
        return factuLineBtRepository.findBetweenDates(debut, fin);
    }

    public FactuExportPageDto findPageBetweenDates(String startDate, String endDate, long afterId, Long maxId, int pageSize) {
        // The parameters are forwarded unchanged, and the two repository methods are passed as
        // references for the helper to call.
        return FactuExportPagination.findPage(startDate, endDate, afterId, maxId, pageSize,
                factuLineBtRepository::findMaximumId,
                factuLineBtRepository::findPageBetweenDates);
    }

    /**
     * Null or blank input gets the "obligatoire" message. Surrounding spaces are trimmed before
     * parsing. A parse failure becomes an IllegalArgumentException quoting the raw value, so
     * callers see a single exception type for every bad input.
     */
    private Date parseIsoDate(String value, String paramName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Le paramètre " + paramName + " est obligatoire (format attendu : yyyy-MM-dd)");
        }
        try {
            return Date.valueOf(LocalDate.parse(value.trim(), ISO_DATE));
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Le paramètre " + paramName + " est invalide (format attendu : yyyy-MM-dd) : " + value);
        }
    }
}
