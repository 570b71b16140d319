/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.account;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.AccessDto;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.mediation.Access;

/** Access points (external user id, here the PDS id) of subscriptions. */
@Stateless
public class AccessApi extends BaseApi {

    /** Creates the access of the subscription with this code, or updates its start date. */
    public Access createOrUpdate(AccessDto dto) {
        Subscription subscription = getByCode(Subscription.class, dto.getSubscription());
        Access access = entityManager.createQuery("select a from Access a where a.accessUserId = :code and a.subscription.id = :id", Access.class)
            .setParameter("code", dto.getCode()).setParameter("id", subscription.getId()).getResultList().stream().findFirst().orElse(null);
        if (access == null) {
            access = new Access();
            access.setAccessUserId(dto.getCode());
            access.setSubscription(subscription);
            access.setStartDate(dto.getStartDate() != null ? dto.getStartDate() : subscription.getSubscriptionDate());
            entityManager.persist(access);
            subscription.getAccessPoints().add(access);
        } else if (dto.getStartDate() != null) {
            access.setStartDate(dto.getStartDate());
        }
        return access;
    }

    /** Same as createOrUpdate: only the values given are set. */
    public Access createOrUpdatePartial(AccessDto dto) {
        return createOrUpdate(dto);
    }
}
