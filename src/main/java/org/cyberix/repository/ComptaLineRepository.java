package org.cyberix.repository;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;

import org.cyberix.model.compta.ComptaLine;

@Stateless
public class ComptaLineRepository extends EpiExtendedRepository<ComptaLine> {

    /**
     * Rebuilds a date from ddatoa, ddatom and ddatoj as YYMMDD. For example, 7, 3 and 5 become
     * "070305". In PostgreSQL, LPAD truncates values longer than 2 characters. The trailing space
     * is required because callers append further SQL.
     */
    private static final String FIND_BETWEEN_DATES_SQL =
            "SELECT * FROM ct_fan350p1 WHERE ddatoa IS NOT NULL AND ddatom IS NOT NULL AND ddatom > 0 " +
            "AND ddatoj IS NOT NULL AND ddatoj > 0 " +
            "AND TO_DATE(LPAD(cast(ddatoa as text), 2, '0') || LPAD(cast(ddatom as text), 2, '0') || LPAD(cast(ddatoj as text), 2, '0'), 'YYMMDD') BETWEEN :dateDebut AND :dateFin ";

    @Override
    public void saveAll(final List<ComptaLine> lines) {
        EntityManager em = getEntityManager();
        for (final ComptaLine line : lines) {
            line.updateAudit(currentUser);
            em.persist(line);
        }
    }

    /**
     * Retourne, sous forme de maps colonne -> valeur, les lignes de ct_fan350p1
     * dont la ddato* (YY MM JJ) est comprise entre dateDebut et dateFin inclus.
     *
     * @param dateDebut Date de début, inclusive
     * @param dateFin   Date de fin, inclusive
     * @return Liste de maps colonne -> valeur
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> findBetweenDates(final Date dateDebut, final Date dateFin) {
        final List<Tuple> rows = getEntityManager()
                .createNativeQuery(FIND_BETWEEN_DATES_SQL + "ORDER BY id", Tuple.class)
                .setParameter("dateDebut", dateDebut)
                .setParameter("dateFin", dateFin)
                .getResultList();

        return mapRows(rows);
    }

    /**
     * Retourne l'identifiant maximal disponible sur ct_fan350p1 (ou 0 si la table est vide).
     */
    public long findMaximumId() {
        // COALESCE returns 0 for an empty table. Number is used because the driver chooses the
        // numeric type of the native result.
        return ((Number) getEntityManager()
                .createNativeQuery("SELECT COALESCE(MAX(id), 0) FROM ct_fan350p1")
                .getSingleResult()).longValue();
    }

    /**
     * Retourne une page de lignes (sous forme de maps colonne -> valeur) dont l'id est > afterId et <= maxId,
     * dans la fenêtre de dates donnée, ordonnées par id et limitées à "limit" résultats.
     *
     * Utilise une pagination "keyset", c'est-à-dire par id.
     * 
     * @param dateDebut Date de début, inclusive
     * @param dateFin   Date de fin, inclusive
     * @param afterId   Identifiant (exclu) à partir duquel continuer
     * @param maxId     Identifiant maximal (inclus) jusqu'à concurrence duquel continuer
     * @param limit     Taille de la page
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> findPageBetweenDates(final Date dateDebut, final Date dateFin,
                                                          final long afterId, final long maxId, final int limit) {
        // Keyset page: same date window, with ids in (afterId, maxId]. Passing the last id
        // returned as the next afterId walks the whole range.
        final List<Tuple> rows = getEntityManager()
                .createNativeQuery(FIND_BETWEEN_DATES_SQL + "AND id > :afterId AND id <= :maxId ORDER BY id",
                        Tuple.class)
                .setParameter("dateDebut", dateDebut)
                .setParameter("dateFin", dateFin)
                .setParameter("afterId", afterId)
                .setParameter("maxId", maxId)
                .setMaxResults(limit)
                .getResultList();

        return mapRows(rows);
    }

    /**
     * LinkedHashMap keeps the select-list column order. Columns that share an alias overwrite each
     * other.
     */
    private List<Map<String, Object>> mapRows(final List<Tuple> rows) {
        final List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Tuple row : rows) {
            final Map<String, Object> map = new LinkedHashMap<>();
            for (TupleElement<?> element : row.getElements()) {
                final String column = element.getAlias();
                map.put(column, row.get(column));
            }
            result.add(map);
        }
        return result;
    }
}
