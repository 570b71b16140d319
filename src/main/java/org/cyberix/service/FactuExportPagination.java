package org.cyberix.service;

import eec.epi.dto.factu.FactuExportPageDto;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Pagination par curseur de la vue export Factu.
 */
final class FactuExportPagination {

	/**
	 * Upper bound of pageSize. The loader is asked for at most one more row than this.
	 */
	private static final int MAX_PAGE_SIZE = 1000;

	private FactuExportPagination() {
	}

	/**
	 * Charge une page ordonnée du dataset de la fenêtre, après
	 * {@code afterId} et bornée à {@code maxId}.
	 *
	 * @param startDate       date de début, format yyyy-MM-dd
	 * @param endDate         date de fin, format yyyy-MM-dd
	 * @param afterId         curseur : dernier id déjà consommé
	 * @param maxId           borne de snapshot ; null pour obtenir la valeur courante
	 * @param pageSize        taille de page demandée, 1..1000
	 * @param maximumId       fournit le {@code max(id)} courant si {@code maxId} est null
	 * @param loader          charge un bloc ordonné de lignes
	 * @return la page assemblée avec son curseur et hasMore
	 */
	static FactuExportPageDto findPage(String startDate, String endDate, long afterId, Long maxId,
									   int pageSize, LongSupplier maximumId, PageLoader loader) {
		Date start = parseDate(startDate, "startDate");
		Date end = parseDate(endDate, "endDate");
		// Equal dates are accepted, which gives a one-day window.
		if (start.after(end)) {
			throw new IllegalArgumentException("startDate doit être antérieure ou égale à endDate");
		}
		if (pageSize < 1 || pageSize > MAX_PAGE_SIZE) {
			throw new IllegalArgumentException("pageSize doit être compris entre 1 et " + MAX_PAGE_SIZE);
		}
		// afterId may equal maxId, which gives an empty page with hasMore false.
		if (afterId < 0 || (maxId != null && (maxId < 0 || afterId > maxId))) {
			throw new IllegalArgumentException("afterId et maxId doivent être positifs ou nuls, avec afterId <= maxId");
		}
		// snapshot = max(id) courant du dataset
		long ceiling = maxId != null ? maxId : maximumId.getAsLong();
		// pageSize + 1 permet de distinguer "encore une page" d'"épuisé" sans second comptage
		List<Map<String, Object>> rows = loader.load(start, end, afterId, ceiling, pageSize + 1);
		// For example, with pageSize 100, a loader returning 101 rows sets more to true and keeps
		// the first 100.
		boolean more = rows.size() > pageSize;
		// The sublist view is copied so the page does not keep the loader's full list.
		List<Map<String, Object>> page = more ? new ArrayList<>(rows.subList(0, pageSize)) : rows;
		// The cursor is the numeric "id" of the last row, so every row must carry it. An empty
		// page keeps afterId. The ceiling is returned so the next call can pass it back and stay
		// on the same snapshot.
		long cursor = page.isEmpty() ? afterId : ((Number) page.get(page.size() - 1).get("id")).longValue();
		return new FactuExportPageDto(page, cursor, ceiling, more);
	}

	private static Date parseDate(String value, String parameter) {
		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException(parameter + " est obligatoire (format attendu : yyyy-MM-dd)");
		}
		try {
			// Only ISO yyyy-MM-dd is accepted, after surrounding spaces are trimmed.
			return Date.valueOf(LocalDate.parse(value.trim()));
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException(parameter + " est invalide (format attendu : yyyy-MM-dd) : " + value, e);
		}
	}

	/**
	 * Chargeur d'un bloc ordonné de lignes du dataset, après
	 * {@code afterId}, borné à {@code maxId}, au plus {@code limit} lignes.
	 */
	@FunctionalInterface
	interface PageLoader {
		List<Map<String, Object>> load(Date startDate, Date endDate, long afterId, long maxId, int limit);
	}
}
