/*
 * Finds the invoice messages that apply to a subscription on an invoice date, and batch-loads
 * messages by idMessage. The subscription overload extracts the targeting values and delegates to
 * the string-based query.
 */
package org.cyberix.repository;

import eec.epi.constant.enums.offre.CustomFieldsOffre;
import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.messagefacture.MessageFacture;

@Stateless
public class MessageFactureRepository extends EpiExtendedRepository<MessageFacture> {

    public MessageFactureRepository() {
        super();
    }

    /**
     * Police comes from the subscription code, client from the billing account code, energy type
     * from the offer custom field DOMAINE_TENSION, and exploitation from the subscription custom
     * field CODE_EXPLOITATION, each custom field passed through String.valueOf.
     */
    public List<MessageFacture> findMessageFacture(Subscription subscription, Date invoiceDate) {
        return findMessageFacture(
                subscription.getCode(),
                subscription.getUserAccount().getBillingAccount().getCode(),
                String.valueOf(subscription.getOffer().getCfValue(CustomFieldsOffre.DOMAINE_TENSION.getCode()))   ,
                String.valueOf(subscription.getCfValue(CustomFieldsSubscription.CODE_EXPLOITATION.getCode())),
                invoiceDate
        );
    }

    /**
     * A FACTURE message matches if it targets the energy type with this exploitation or '**', or
     * the police, or the client. Its window must also hold the date: debut to fin inclusive, only
     * fin with the date strictly before it, only debut with the date on or after it, or both open.
     * The date is inlined as yyyy-MM-dd, so its time of day is ignored.
     */
    public List<MessageFacture> findMessageFacture(String police,
                String client,
                String typeEnergie,
                String exploitation,
                Date dateFacture) {
        log.debug("DEBUG >>> Find Messagefacture : {}, {}, {}", typeEnergie, exploitation, dateFacture);
        String jpql =
                "select m" +
                        " from MessageFacture m" +
                        " where m.typeMessage='FACTURE'" +
                        "and ((m.typeEnergie = :typeEnergie" +
                        " and (m.exploitation = :exploitation or m.exploitation='**'))" +
                        " or m.policeCible = :police or m.codeClient = :client) " +
                        "and (DATE('"+ new SimpleDateFormat("yyyy-MM-dd").format(dateFacture) + "') between m.debut and m.fin " +
                        "or m.debut is null and DATE('"+ new SimpleDateFormat("yyyy-MM-dd").format(dateFacture) + "') < m.fin " + // fin non nulle donc c'est < et pas <=
                        "or m.debut is null and m.fin is null " +
                        "or m.debut <= DATE('"+ new SimpleDateFormat("yyyy-MM-dd").format(dateFacture) + "') and m.fin is null)" ;
        List<MessageFacture> result = getEntityManager().createQuery(jpql, MessageFacture.class)
                .setParameter("typeEnergie", typeEnergie)
                .setParameter("exploitation", exploitation)
                .setParameter("police", police)
                .setParameter("client", client)
                .getResultList();
        log.debug("DEBUG >>> Found Messagefacture: {}", result);
        return result;
    }

    /**
     * Charge en un seul SELECT tous les MessageFacture dont idMessage est dans la liste.
     */
    public List<MessageFacture> findMessageFactureByIds(Collection<String> idMessageList) {
        // A null or empty collection returns an empty list without querying.
        if (idMessageList == null || idMessageList.isEmpty()) {
            return Collections.emptyList();
        }
        CriteriaBuilder criteriaBuilder = getEntityManager().getCriteriaBuilder();
        CriteriaQuery<MessageFacture> query = criteriaBuilder.createQuery(entityClass);
        Root<MessageFacture> root = query.from(entityClass);
        // Loads every matching message in one IN query, with no ordering.
        query.select(root).where(root.get("idMessage").in(idMessageList));
        return getEntityManager().createQuery(query).getResultList();
    }
}
