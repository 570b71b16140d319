/*
 * Reads and updates Releve meter readings through criteria queries, inline JPQL and named queries.
 * Several criteria lookups share a base query that fetch-joins compteur and pds and exposes its
 * single root, which callers pull back out to add filters; samePds turns a possibly null Pds into
 * a predicate on its id. Other methods touch lazy mesures, currentConsos and previousMesure while
 * the persistence context is open, so callers can read them afterwards. Missing results are
 * handled differently per method: null, an empty Optional, an empty list or a propagated
 * exception.
 */
package org.cyberix.repository;

import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.hibernate.Hibernate;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;

@Stateless
public class ReleveRepository extends EpiExtendedRepository<Releve> {
    
    /**
     * Ties readings to an invoice through the EDR whose parameter9 holds the reading id, cast to
     * long, then through the wallet operation, rated transaction and invoice line. DISTINCT is
     * needed because one reading can reach the same invoice through several EDRs or lines.
     */
    private static final String READING_BY_INVOICE_ID_QUERY = "SELECT DISTINCT r FROM Releve r " +
            "JOIN EDR edr ON CAST(edr.parameter9 AS long) = r.id " +
            "JOIN WalletOperation wo ON wo.edr = edr " +
            "JOIN wo.ratedTransaction rt " +
            "JOIN rt.invoiceLine il " +
            "JOIN il.invoice inv " +
            "WHERE inv.id = :invoiceId";
    
    /**
     * Default variant: both fetches are inner joins, so readings without a compteur or a pds never
     * appear in its results.
     */
    private CriteriaQuery<Releve> createBaseCriteriaQuery(CriteriaBuilder cb) {
        return createBaseCriteriaQuery(cb, JoinType.INNER);
    }

    /**
     * The compteur fetch is an inner join; the pds fetch uses the given join type.
     */
    private CriteriaQuery<Releve> createBaseCriteriaQuery(CriteriaBuilder cb, JoinType pdsJoin) {
        CriteriaQuery<Releve> cq = cb.createQuery(Releve.class);
        Root<Releve> root = cq.from(Releve.class);
        // Fetch joins load compteur and pds in the same select as the reading, so no later lazy
        // load is needed to read them.
        root.fetch("compteur", JoinType.INNER);
        root.fetch("pds", pdsJoin);
        return cq.select(root);
    }
    
        /**
         * A null Pds becomes an IS NULL test. Otherwise the comparison is on idPds rather than on
         * the entity, so only the id of the passed Pds is read.
         */
        private static Predicate samePds(CriteriaBuilder cb, Root<Releve> root, Pds pds) {
            return pds == null
                    ? cb.isNull(root.get("pds"))
                    : cb.equal(root.get("pds").get("idPds"), pds.getIdPds());
        }
    
    /**
     * Recherche un relevé par son ID avec jointures compteur et pds pour éviter le LazyInitializationException.
     * @param id L'identifiant du relevé
     * @return Un Optional contenant le relevé complet ou vide
     */
    public Optional<Releve> findByIdWithFetch(Long id) {
        try {
            CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
            CriteriaQuery<Releve> cq = createBaseCriteriaQuery(cb);
            
            // The base query has exactly one root, so the first root is the fetched Releve root;
            // calling cq.from again would add a second root and a cross join.
            Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();
            cq.where(cb.equal(root.get("id"), id));
            
            // getSingleResult throws NoResultException for an unknown id, which is mapped below to
            // an empty Optional.
            return Optional.ofNullable(getEntityManager().createQuery(cq).getSingleResult());
        } catch (NoResultException e) {
            return Optional.empty();
        }
    }
    
    public List<Releve> findAllByStatut(StatutReleve statutReleve) {
        try {
            CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
            CriteriaQuery<Releve> cq = createBaseCriteriaQuery(cb);
            
            Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();
            cq.where(cb.equal(root.get("statut"), statutReleve));
            
            // Execute the query
            List<Releve> releveList = getEntityManager()
                    .createQuery(cq)
                    .getResultList();
            
            log.debug("DEBUG >>> Found {} releves with statut: {}", releveList.size(), statutReleve);
            return releveList;
        } catch (Exception e) {
            // Any failure, including a database error, is logged and returned as an empty list, so
            // callers cannot tell an error from no matches.
            log.error("ERROR >>> Erreur lors de findAllByStatut : " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public List<Releve> findAllByStatutAndBillingCycleAndEndDate(StatutReleve statutReleve, Long billingCycleId, Date endDate) {
        // Unlike findAllByStatut, errors from the named query propagate to the caller.
        return getEntityManager()
                .createNamedQuery("Releve.findBTByBillingCycleIdAndEndDate", Releve.class)
                .setParameter("billingCycleId", billingCycleId)
                .setParameter("statut", statutReleve)
                .setParameter("endDate", endDate)
                .getResultList();
    }

    public List<Releve> findByDateAndCompteurWithFetch(Date date, Compteur compteur) {
        // new LocalDate(date) uses the JVM default time zone, so the day boundaries depend on it.
        // Example: for a date at 14:30, the bounds become 00:00:00.000 and 23:59:59.999 of that
        // same day.
        LocalDate localDate = new LocalDate(date);
        DateTime startOfDay = localDate.toDateTimeAtStartOfDay(); // début de la journée
        // Taking the next day's start minus one millisecond keeps the range correct on days that
        // are not 24 hours long.
        DateTime endOfDay = localDate.plusDays(1).toDateTimeAtStartOfDay().minusMillis(1); // fin de la journée
    
        return getEntityManager()
                .createNamedQuery("Releve.findByDateAndCompteurWithFetch", Releve.class)
                .setParameter("startOfDay", startOfDay.toDate())
                .setParameter("endOfDay", endOfDay.toDate())
                .setParameter("compteur", compteur)
                .getResultList();
    }

    /**
     * Recherche des relevés par IDs de compteurs dans une plage de dates.
     *
     * @param compteurIds Collection des IDs de compteurs
     * @param from        Date de début
     * @param to          Date de fin
     * @return Liste des relevés trouvés
     */
    public List<Releve> findByCompteurIdsAndDateRange(Collection<Long> compteurIds, Date from, Date to) {
        // An empty collection returns early instead of sending an empty IN list to the database.
        if (compteurIds == null || compteurIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Fetch-joining the mesures collection repeats a reading once per mesure, hence DISTINCT.
        // Both date bounds are inclusive, and pds is a left fetch, so readings without one are
        // kept.
        return getEntityManager()
                .createQuery("SELECT DISTINCT r FROM Releve r " +
                        "LEFT JOIN FETCH r.mesures " +
                        "LEFT JOIN FETCH r.pds " +
                        "WHERE r.compteur.id IN :compteurIds " +
                        "AND r.dateReleve >= :from " +
                        "AND r.dateReleve <= :to", Releve.class)
                .setParameter("compteurIds", compteurIds)
                .setParameter("from", from)
                .setParameter("to", to)
                .getResultList();
    }
    /**
     * Recherche des relevés par identifiant d'abonnement et période de dates avec toutes les jointures nécessaires.
     * 
     * @param subscriptionId L'identifiant de l'abonnement
     * @param startDate La date de début de la période
     * @param endDate La date de fin de la période
     * @return Liste des relevés trouvés avec toutes les relations chargées
     */
    public List<Releve> findAllBySubscriptionIdAndDateReleveBetween(Long subscriptionId, Date startDate, Date endDate) {
        List<Releve> releves = getEntityManager()
                .createNamedQuery("Releve.findBySubscriptionIdAndDateReleveBetween", Releve.class)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate)
                .getResultList();
                
        // Initialiser les relations currentConsos pour éviter LazyInitializationException
        for (Releve releve : releves) {
            // Iterating getMesures already loads that collection. Each mesure then costs one load
            // for currentConsos and one per conso for previousMesure, so large result sets issue
            // many queries.
            for (Mesure mesure : releve.getMesures()) {
                // Hibernate.initialize initialise explicitement la collection
                Hibernate.initialize(mesure.getCurrentConsos());
                // Initialiser les previousMesure pour chaque conso
                for (Conso conso : mesure.getCurrentConsos()) {
                    Hibernate.initialize(conso.getPreviousMesure());
                }
            }
        }
        
        return releves;
    }
    
    @Transactional
    public List<Releve> findAllBySubscriptionIdAndDateReleveBetweenInInvoice(Long subscriptionId, Date startDate, Date endDate) {
        // Uses the same loading pattern as findAllBySubscriptionIdAndDateReleveBetween, applied to
        // the results of a different named query. The collections must be touched here, before the
        // results leave this method.
        List<Releve> releves = getEntityManager()
                .createNamedQuery("Releve.findAllBySubscriptionIdAndDateReleveBetweenInInvoice", Releve.class)
                .setParameter("subscriptionId", subscriptionId)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate)
                .getResultList();
                
        // Initialiser les relations pour éviter LazyInitializationException
        for (Releve releve : releves) {
            // Initialiser la collection mesures
            Hibernate.initialize(releve.getMesures());
            
            for (Mesure mesure : releve.getMesures()) {
                // Initialiser la collection currentConsos
                Hibernate.initialize(mesure.getCurrentConsos());
                
                // Initialiser les mesures précédentes
                for (Conso conso : mesure.getCurrentConsos()) {
                    Hibernate.initialize(conso.getPreviousMesure());
                }
            }
        }
        
        return releves;
    }

    /**
     * Returns the matching Releve rather than a boolean: a non-null result means the named query
     * found the reading, and null means it did not. More than one match raises
     * NonUniqueResultException.
     */
    public Releve isReleveInInvoice(Long idReleve) {
        try {
            return getEntityManager()
                    .createNamedQuery("Releve.isReleveInInvoice", Releve.class)
                    .setParameter("idReleve", idReleve)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    /**
     * Récupère un relevé avec ses mesures via la requête nommée Releve.findByIdWithFetchMesures.
     * 
     * @param idReleve L'identifiant du relevé à récupérer
     * @return Le relevé avec ses mesures, ou null si aucun n'est trouvé
     */
    public Releve findByIdWithFetchMesures(long idReleve) {
        // Takes a primitive long, so no null id can reach the query.
        try {
            return getEntityManager()
                    .createNamedQuery("Releve.findByIdWithFetchMesures", Releve.class)
                    .setParameter("id", idReleve)
                    .getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }
    
    /**
     * Returns earlier readings of the same pds, compteur and energy type in status VALIDE,
     * PRECALCULE or CALCULE, newest first. The reading passed in must be non-null, since its
     * fields are read before any query.
     */
    public List<Releve> findRelevesByCompteurAndTypeEnergie(Releve releve) {
            Pds pds = releve.getPds();
            Compteur compteur = releve.getCompteur();
            TypeEnergie typeEnergie = releve.getTypeEnergie();

            CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
            CriteriaQuery<Releve> cq = createBaseCriteriaQuery(cb);

            Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();

            // dateReleve must be strictly earlier and the id different, so the reading itself and
            // readings on the same date are excluded.
            cq.where(
                            samePds(cb, root, pds),
                            cb.equal(root.get("compteur"), compteur),
                            cb.equal(root.get("typeEnergie"), typeEnergie),
                            cb.notEqual(root.get("id"), releve.getId()),
                            cb.lessThan(root.get("dateReleve"), releve.getDateReleve()),
                            cb.or(
                                    cb.equal(root.get("statut"), StatutReleve.VALIDE),
                                    cb.equal(root.get("statut"), StatutReleve.PRECALCULE),
                                    cb.equal(root.get("statut"), StatutReleve.CALCULE)
                            )
                    )
                    .orderBy(cb.desc(root.get("dateReleve")));

            return getEntityManager().createQuery(cq).getResultList();
    }
    
    public Releve findLatestRelevesNonEstimeByCompteurAndTypeEnergie(Releve releve) {
        Pds pds = releve.getPds();
        Compteur compteur = releve.getCompteur();
        TypeEnergie typeEnergie = releve.getTypeEnergie();
        
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Releve> cq = createBaseCriteriaQuery(cb);
        
        Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();
        
        // Adds an exclusion of ESTIME readings. In SQL a null natureReleve also fails the
        // not-equal test, so those readings are dropped too.
        cq.where(
            samePds(cb, root, pds),
            cb.equal(root.get("compteur"), compteur),
            cb.equal(root.get("typeEnergie"), typeEnergie),
            cb.notEqual(root.get("id"), releve.getId()),
            cb.lessThan(root.get("dateReleve"), releve.getDateReleve()),
            cb.notEqual(root.get("natureReleve"), NatureReleve.ESTIME),
            cb.or(
                cb.equal(root.get("statut"), StatutReleve.VALIDE),
                cb.equal(root.get("statut"), StatutReleve.PRECALCULE),
                cb.equal(root.get("statut"), StatutReleve.CALCULE)
            )
        ).orderBy(cb.desc(root.get("dateReleve")));
        
        // The whole ordered list is fetched and only its first element, the latest earlier
        // reading, is returned; the result is null when the list is empty.
        List<Releve> releves = getEntityManager().createQuery(cq).getResultList();
        return releves.isEmpty() ? null : releves.get(0);
    }
    
    public List<Releve> findLatestReleveByCompteurAndTypeEnergie(Releve releve) {
        try {
            // Despite the name, returns every matching earlier reading, newest first, in a fresh
            // mutable list. Any exception is logged and turned into an empty list.
            return new ArrayList<>(findRelevesByCompteurAndTypeEnergie(releve));
        } catch (NoResultException e) {
            log.warn("WARNING >>> Aucun résultat pour findLatestReleveByCompteurAndTypeEnergie, relève : " + releve);
            return new ArrayList<>();
        } catch (Exception e) {
            log.error("ERROR >>> Erreur lors de findLatestReleveByCompteurAndTypeEnergie : " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    /**
     * Recherche des relevés par PDS, avec filtres optionnels sur le type d'énergie et la période.
     * Utilise l'ID du PDS pour la comparaison au lieu de l'objet complet.
     *
     * @param pds Le PDS recherché (null pour les relevés sans PDS)
     * @param typeEnergie Le type d'énergie, ignoré si null
     * @param dateFrom Date de début incluse, ignorée si null
     * @param dateTo Date de fin incluse, ignorée si null
     * @return Liste des relevés correspondants
     */
    public List<Releve> findByPdsAndTypeEnergie(Pds pds, TypeEnergie typeEnergie, Date dateFrom, Date dateTo) {
        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        // When searching for readings without a pds, the pds fetch must be a left join: an inner
        // join would drop exactly the rows the IS NULL predicate is meant to keep.
        CriteriaQuery<Releve> cq = pds == null ? createBaseCriteriaQuery(cb, JoinType.LEFT) : createBaseCriteriaQuery(cb);

        Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();

        List<Predicate> predicates = new ArrayList<>();
        predicates.add(samePds(cb, root, pds));

        if (typeEnergie != null) {
            predicates.add(cb.equal(root.get("typeEnergie"), typeEnergie));
        }

        if (dateFrom != null) {
            predicates.add(cb.greaterThanOrEqualTo(root.get("dateReleve"), dateFrom));
        }

        if (dateTo != null) {
            predicates.add(cb.lessThanOrEqualTo(root.get("dateReleve"), dateTo));
        }

        // Filters are combined with AND; with only pds given, every reading of that pds is
        // returned.
        cq.where(predicates.toArray(new Predicate[0])).distinct(true);

        return getEntityManager().createQuery(cq).getResultList();
    }
    
    /**
     * Selects only ids, in ascending order, so no Releve entities are loaded into the persistence
     * context.
     */
    public List<Long> findIdsByOrigineAndStatut(
			OrigineReleve origine, StatutReleve statut) {
		CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<Releve> root = cq.from(Releve.class);
		cq
				.select(root.get("id"))
				.where(
						cb.equal(root.get("origineReleve"), origine),
						cb.equal(root.get("statut"), statut))
				.orderBy(cb.asc(root.get("id")));
		return getEntityManager()
				.createQuery(cq)
				.getResultList();

	}

    /**
			* Recherche des relevés par IDs avec jointures compteur et PDS, en une seule requête.
			*
			* @param ids Liste des IDs des relevés à récupérer
			* @return Liste des relevés avec compteur et PDS
			*/
    public List<Releve> findByIdsWithFetch(List<Long> ids) {
        // Returns a new mutable list rather than an immutable empty one for null or empty input.
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }

        CriteriaBuilder cb = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<Releve> cq = createBaseCriteriaQuery(cb);

        Root<Releve> root = (Root<Releve>) cq.getRoots().iterator().next();

        // Result order is not tied to the order of ids, and ids with no reading are simply absent.
        cq.where(root.get("id").in(ids)).distinct(true);

        return getEntityManager().createQuery(cq).getResultList();
    }
    
    public List<Releve> findRelevesToProcess(Subscription billingSubscription, Date endDate) {
        try {
            // billingSubscription.getId is called inside the try, so a null subscription also ends
            // as a logged error and an empty list. The status parameter is fixed to VALIDE.
            return getEntityManager()
                    .createNamedQuery("Releve.findRelevesToProcess", Releve.class)
                    .setParameter("subscriptionId", billingSubscription.getId())
                    .setParameter("endDate", endDate)
                    .setParameter("statut", StatutReleve.VALIDE)
                    .getResultList();
        } catch (Exception e) {
            log.error("ERROR >>> Erreur lors de findRelevesToProcess : " + e.getMessage());
            return new ArrayList<>();
        }
    }
    
    public List<Releve> findHTARelevesToProcess(Subscription billingSubscription, Date endDate) {
        // There is no exception handling here: a null subscription throws NullPointerException and
        // query errors propagate. Besides VALIDE, CALCULE is passed as calculatedStatus.
        return getEntityManager().createNamedQuery("Releve.findHTARelevesToProcess", Releve.class)
                .setParameter("subscriptionId", billingSubscription.getId())
                .setParameter("endDate", endDate)
                .setParameter("statut", StatutReleve.VALIDE)
                .setParameter("calculatedStatus", StatutReleve.CALCULE)
                .getResultList();
    }
    
    
    @Transactional
	public int updateStatus(final List<Releve> releves, final StatutReleve statutReleve) {
		if (releves == null || releves.isEmpty()) {
			return 0;
		}

		// Readings already in CALCULE are skipped, judged by their in-memory status, and duplicate
		// ids collapse. Example: readings with ids 5, 5 and 7, where 7 is CALCULE, give ids [5].
		var ids = releves.stream()
				.filter(releve -> releve.getStatut() != StatutReleve.CALCULE)
				.map(Releve::getId)
				.distinct()
				.collect(Collectors.toList());
		// If every reading was CALCULE, no update runs and 0 is returned.
		if (ids.isEmpty()) {
			return 0;
		}

		// This is a bulk update: the returned count is the number of rows changed in the database,
		// and the Releve objects passed in keep their old statut in memory.
		return getEntityManager()
				.createNamedQuery("Releve.changeStatus")
				.setParameter("status", statutReleve)
				.setParameter("ids", ids)
				.executeUpdate();
	}

    /**
	 * Trouve un relevé par date et PDS.
	 * Utilise l'ID du PDS au lieu de l'objet complet.
	 *
	 * @param dateReleve la date du relevé
	 * @param pds le PDS
	 * @return le relevé trouvé, ou null si aucun n'est trouvé
	 */
    public Releve findByDateAndPds(Date dateReleve, Pds pds)
    {
        // A null pds returns null without querying, so this method cannot look up readings that
        // have no pds.
        if (pds == null) {
            return null;
        }

        try
        {
            // The pds id and date are matched through the named query. Several matches raise
            // NonUniqueResultException, which is not caught.
            return getEntityManager()
                    .createNamedQuery("Releve.findByDateAndPdsId", Releve.class)
                    .setParameter("idPds", pds.getIdPds())
                    .setParameter("dateReleve", dateReleve)
                    .getSingleResult();

        }catch (NoResultException e){

            return null;
        }

    }
    
    /**
     * The subscription's relève with the latest date, or null when it has none.
     */
    public Releve findLatestBySubscriptionId(Long idSubscription) {
        // Limiting to one row and taking the first element of the list avoids NoResultException.
        // Which row comes first depends on the named query's ordering.
        return getEntityManager()
                .createNamedQuery("Releve.findLatestBySubscriptionId", Releve.class)
                .setParameter("subscriptionId", idSubscription)
                .setMaxResults(1)
                .getResultList().stream().findFirst().orElse(null);
    }

    public Optional<Releve> findByReleveDate(Date date){
        try
        {
            // Compares dateReleve for exact equality. With several matches the first is returned,
            // and since the query has no ORDER BY, which one is not fixed.
            var criteriaBuilder = getEntityManager().getCriteriaBuilder();
            var query = criteriaBuilder.createQuery(Releve.class);
            var root = query.from(entityClass);
            query.select(root)
                    .where(criteriaBuilder.equal(root.get("dateReleve"), date));
            var releves = getEntityManager().createQuery(query).getResultList();
            if(releves.isEmpty())
            {
                return Optional.empty();
            }
            return Optional.of(releves.get(0));
        }catch (NoResultException exception){

            return Optional.empty();
        }
    }

    public List<Releve> findReleveBy(Long invoiceId) {
        // A null invoice id returns an empty list instead of binding null into the WHERE clause.
        if (invoiceId == null) {
            return Collections.emptyList();
        }
        return getEntityManager().createQuery(READING_BY_INVOICE_ID_QUERY, Releve.class)
                .setParameter("invoiceId", invoiceId)
                .getResultList();
    }
}
