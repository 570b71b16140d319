/*
 * Maintains ReNbrReFaPP rows, each a site count (nbSite) keyed by profile, power range, date and
 * supplier, and aggregates them for reporting. Create and update stamp audit fields with the
 * current user before delegating to the inherited persistence. Rows are retired by bulk JPQL
 * updates that set an archived flag instead of deleting them. The aggregation sums site counts per
 * date and profile over unarchived rows and returns DTOs whose local date-times are placed in the
 * Europe/Paris zone.
 */
package org.cyberix.service.rfp;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.ReNbrReFaPP;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class ReNbrReFaPPService extends PersistenceService<ReNbrReFaPP> {

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void create(ReNbrReFaPP entity) throws BusinessException {
        entity.setCreatedBy(currentUser.getUserName());
        entity.setCreatedAt(LocalDateTime.now());

        super.create(entity);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ReNbrReFaPP update(ReNbrReFaPP entity) throws BusinessException {
        entity.setUpdatedBy(currentUser.getUserName());
        entity.setUpdatedAt(LocalDateTime.now());

        return super.update(entity);
    }

    /**
     * Runs outside any transaction. Because of getSingleResult, null means either no match or any
     * other failure, such as several rows matching; the latter is only logged.
     */
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public ReNbrReFaPP findByProfileAndPlagePuissanceAndDateAndFour(String profile, String puissance, LocalDateTime nbrDate, String fournisseur) {
        try {
            return getEntityManager()
                    .createQuery(
                            "SELECT r FROM ReNbrReFaPP r WHERE r.profil = :profile AND r.plagePuissance = :puissance AND r.date = :nbrDate AND r.fournisseur = :fournisseur",
                            ReNbrReFaPP.class)
                    .setParameter("profile", profile)
                    .setParameter("puissance", puissance)
                    .setParameter("nbrDate", nbrDate)
                    .setParameter("fournisseur", fournisseur)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (Exception e) {
            log.error("Error finding ReNbrReFaPP by profile and puissance");
            return null;
        }
    }

    /**
     * Both bounds are inclusive and archived rows are not filtered out. Any failure returns an
     * empty immutable list instead of throwing.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<ReNbrReFaPP> findByDateAndFour(LocalDateTime start, LocalDateTime end, List<String> fournisseurs) {
        try {
            return getEntityManager()
                    .createQuery(
                            "SELECT r FROM ReNbrReFaPP r WHERE r.date >= :start AND r.date <= :end AND r.fournisseur in :fournisseurs",
                            ReNbrReFaPP.class)
                    .setParameter("start", start)
                    .setParameter("end", end)
                    .setParameter("fournisseurs", fournisseurs)
                    .getResultList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Soft-deletes the given ids in one statement, stamping the time and user; ids that match
     * nothing are ignored.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void archiveByIds(Set<Long> ids) {
        getEntityManager().createQuery("update ReNbrReFaPP r " +
                                    "set r.archived = true, r.updatedAt = :updateAt, r.updatedBy = :updatedBy"
                                    + " where r.id in :ids")
                .setParameter("updateAt", LocalDateTime.now())
                .setParameter("updatedBy", currentUser.getUserName())
                .setParameter("ids", ids)
                .executeUpdate();
    }

    /**
     * Archives every row for the profile and date whose power range is absent from the list,
     * keeping the listed ones. Example: ranges A, B and C with plage [A, B] archives C. Rows
     * already archived also match and get re-stamped.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateNbrPlages(String profil, LocalDateTime dtJ, List<String> plage) {
        getEntityManager().createQuery(
                        "update ReNbrReFaPP r set r.archived = true,  r.updatedAt = :updatedAt, r.updatedBy = :updatedBy where r.profil = :profile and r.date = :date and r.plagePuissance not in :plages")
                .setParameter("profile", profil)
                .setParameter("date", dtJ)
                .setParameter("plages", plage)
                .setParameter("updatedAt", LocalDateTime.now())
                .setParameter("updatedBy", currentUser.getUserName())
                .executeUpdate();
    }

    public List<NbrAggregateDTO> getNbrAggregatedByDateAndProfile(LocalDateTime start, LocalDateTime end) {
        StringBuilder jpql = new StringBuilder(
                "SELECT r.date, r.profil, SUM(r.nbSite) " +
                        "FROM ReNbrReFaPP r " +
                        "WHERE 1=1 AND r.archived = false "
        );
        if (start != null) {
            jpql.append("AND r.date >= :start ");
        }
        if (end != null) {
            jpql.append("AND r.date <= :end ");
        }
        // Example: two unarchived rows with the same date and profile and nbSite 3 and 4 yield one
        // DTO with total 7; results are ordered by date only.
        jpql.append("GROUP BY r.date, r.profil ");
        jpql.append("ORDER BY r.date ASC");

        Query query = getEntityManager().createQuery(jpql.toString());

        // Parameters are bound under the same conditions that appended them, since JPA rejects a
        // parameter the query does not declare. A null start or end drops that bound, so two nulls
        // aggregate every unarchived row.
        if (start != null) {
            query.setParameter("start", start);
        }
        if (end != null) {
            query.setParameter("end", end);
        }

        // The raw Query returns untyped rows of (date, profile, sum), with the sum read as Long.
        List<Object[]> results = query.getResultList();
        return results.stream()
                .map(r -> new NbrAggregateDTO(
                        (LocalDateTime) r[0],
                        (String) r[1],
                        (Long) r[2]
                ))
                .collect(Collectors.toList());
    }


    public static class NbrAggregateDTO {

        private ZonedDateTime date;
        private String subProfil;
        private Long total;

        /**
         * ZonedDateTime.of moves a local time in the spring-forward gap ahead, e.g. 02:30 becomes
         * 03:30 at the summer offset, and takes the earlier offset in the autumn overlap.
         */
        public NbrAggregateDTO(LocalDateTime date, String subProfil, Long total) {

            // The local date-time is interpreted in the Europe/Paris zone
            this.date = ZonedDateTime.of(date, ZoneId.of("Europe/Paris"));
            this.subProfil = subProfil;
            this.total = total;
        }

        public ZonedDateTime getDate() {
            return date;
        }

        public void setDate(ZonedDateTime date) {
            this.date = date;
        }

        public String getSubProfil() {
            return subProfil;
        }

        public void setSubProfil(String subProfil) {
            this.subProfil = subProfil;
        }

        public Long getTotal() {
            return total;
        }

        public void setTotal(Long total) {
            this.total = total;
        }
    }
}
