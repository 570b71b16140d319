/*
 * Runs native SQL over one Factu table, whose name and date pattern a subclass fixes in its
 * constructor, and filters on an invoice date stored as text and parsed with TO_DATE. Rows come
 * back as column-to-value maps rather than entities. For paging, read findMaximumId once, then
 * pass the last id seen to findPageBetweenDates until a page returns fewer rows than the limit.
 */
package org.cyberix.repository;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Tuple;
import javax.persistence.TupleElement;

import org.cyberix.model.factu.FactuLine;

/**
 * Lignes Factu d'une table (ct_factu_bt / ct_factu_hta) dont la date de facture, gardée en texte au format de
 * la table, est dans une plage ; lignes rendues en maps colonne -> valeur, pagination par id.
 */
public abstract class FactuLineExportRepository<T extends FactuLine> extends EpiExtendedRepository<T> {

    private final String table;
    private final String dateFormat;

    protected FactuLineExportRepository(String table, String dateFormat) {
        this.table = table;
        this.dateFormat = dateFormat;
    }

    private String betweenDates() {
        // The null and empty tests leave out rows without a date, and BETWEEN includes both
        // bounds. The table name and the pattern are concatenated into the SQL, whereas the bounds
        // are bound parameters.
        return "SELECT * FROM " + table + " WHERE date_facture IS NOT NULL AND date_facture <> '' "
                + "AND TO_DATE(date_facture, '" + dateFormat + "') BETWEEN :dateDebut AND :dateFin ";
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> findBetweenDates(Date dateDebut, Date dateFin) {
        return mapRows(getEntityManager().createNativeQuery(betweenDates() + "ORDER BY id", Tuple.class)
                .setParameter("dateDebut", dateDebut)
                .setParameter("dateFin", dateFin)
                .getResultList());
    }

    public long findMaximumId() {
        // COALESCE turns the MAX of an empty table into 0, so paging from afterId 0 to maxId 0
        // then returns nothing.
        return ((Number) getEntityManager().createNativeQuery("SELECT COALESCE(MAX(id), 0) FROM " + table).getSingleResult()).longValue();
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> findPageBetweenDates(Date dateDebut, Date dateFin, long afterId, long maxId, int limit) {
        // Keyset paging: with afterId 200, maxId 1000 and limit 100, the query returns the first
        // 100 matching ids above 200 and at most 1000, in id order. The maxId cap keeps rows added
        // after the paging started out of the run.
        return mapRows(getEntityManager().createNativeQuery(betweenDates() + "AND id > :afterId AND id <= :maxId ORDER BY id", Tuple.class)
                .setParameter("dateDebut", dateDebut)
                .setParameter("dateFin", dateFin)
                .setParameter("afterId", afterId)
                .setParameter("maxId", maxId)
                .setMaxResults(limit)
                .getResultList());
    }

    private static List<Map<String, Object>> mapRows(List<Tuple> rows) {
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (TupleElement<?> element : row.getElements()) {
                // Each key is the column alias of the native result, and the LinkedHashMap keeps
                // the columns in query order.
                map.put(element.getAlias(), row.get(element.getAlias()));
            }
            result.add(map);
        }
        return result;
    }
}
