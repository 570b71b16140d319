package org.cyberix.repository;

import java.util.Date;
import java.util.Optional;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;

@Stateless
public class JobExecutionResultRepository extends EpiExtendedRepository<JobExecutionResultImpl> {

    /**
     * Recherche la plus grande date de début des exécutions COMPLETED sans erreur
     * pour un job donné.
     * Cette méthode utilise une requête JPQL avec l'agrégation MAX et retourne
     * uniquement la dernière date sans ramener les entités.
     *
     * @param jobInstance L'instance du job à analyser
     * @return La plus grande date de début parmi les exécutions réussies,
     *         Optional vide si aucune exécution réussie n'existe pour ce job
     */
    public Optional<Date> findLastSuccessfulStartDate(JobInstance jobInstance) {
        // Only COMPLETED runs with exactly zero items in error count; a completed run with any
        // error is ignored. MAX over no rows yields a single null rather than NoResultException,
        // which is why ofNullable follows.
        Date startDate = getEntityManager()
                .createQuery(
                        "SELECT MAX(r.startDate) FROM JobExecutionResultImpl r " +
                                "WHERE r.jobInstance = :jobInstance " +
                                "AND r.status = :status " +
                                "AND r.nbItemsProcessedWithError = 0",
                        Date.class)
                .setParameter("jobInstance", jobInstance)
                .setParameter("status", JobExecutionResultStatusEnum.COMPLETED)
                .getSingleResult();
        return Optional.ofNullable(startDate);
    }

}
