/*
 * Calls the cheque-énergie API bean directly and checks which (subscription, customer) couples it
 * reports. Each test creates its own customer chain with a random suffix. One subscription has no
 * termination date and another has one. The tests then compare the HTTP status and answer object
 * for a valid request, a request with invalid couples, and a request with an unknown reference.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusCheque;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusHttp;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;
import org.cyberix.api.dto.chequeEnergie.CoupleDTO;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

import com.obroto.api.ObrotoChequeEnergieApi;

class ChequeEnergieApiTest extends ContainerTest {

    static {
        // Set in the static initializer, so the accepted reference and the caller's role are in
        // place before any test of the class runs. The tests send "CE-REF" as the valid reference.
        System.setProperty("ce.reference", "CE-REF");
        System.setProperty("cyberix.user.roles", "APIChqNRJAccess");
    }

    @Inject
    private ObrotoChequeEnergieApi chequeEnergieApi;

    @Inject
    private SubscriptionService subscriptionService;

    /**
     * A fresh suffix per test instance keeps customer and subscription codes from clashing with
     * earlier runs.
     */
    private final String suffix = UUID.randomUUID().toString();

    @Test
    void answersTheCouplesWithoutActiveSubscription() throws Exception {
        inTransaction(() -> {
            UserAccount userAccount = userAccount(subscriptionService.getEntityManager(), "C-" + suffix);
            // A null termination date leaves this subscription active. The next one, terminated
            // now, is what makes the "T-" couple invalid.
            subscription(userAccount, "S-" + suffix, null);
            subscription(userAccount, "T-" + suffix, new Date());
            return null;
        });
        CoupleDTO active = new CoupleDTO("S-" + suffix, "C-" + suffix);
        CoupleDTO terminated = new CoupleDTO("T-" + suffix, "C-" + suffix);
        // The active subscription paired with a customer code that owns nothing, so the couple
        // does not match.
        CoupleDTO otherCustomer = new CoupleDTO("S-" + suffix, "X-" + suffix);

        Response allValid = chequeEnergieApi.getChequeEnergie(request("CE-REF", active));
        assertEquals(200, allValid.getStatus());
        assertEquals(200, ((ChequeEnergieActionStatusHttp) allValid.getEntity()).getHttpCode());

        // One valid couple and two invalid ones turn the answer into a 400 that lists only the
        // invalid couples.
        Response someInvalid = chequeEnergieApi.getChequeEnergie(request("CE-REF", active, terminated, otherCustomer));
        assertEquals(400, someInvalid.getStatus());
        ChequeEnergieActionStatusCheque answer = (ChequeEnergieActionStatusCheque) someInvalid.getEntity();
        assertEquals("1", answer.getResult());
        // Set.of comparison relies on CoupleDTO equality, and the order of the returned couples
        // does not matter.
        assertEquals(Set.of(terminated, otherCustomer), answer.getCouples());
    }

    @Test
    void rejectsAnotherReference() {
        // Only the reference differs from a valid request, so the 400 comes from the reference
        // check.
        assertEquals(400, chequeEnergieApi.getChequeEnergie(request("OTHER", new CoupleDTO("S", "C"))).getStatus());
    }

    private static ChequeEnergieDto request(String reference, CoupleDTO... couples) {
        ChequeEnergieDto dto = new ChequeEnergieDto();
        dto.setReference(reference);
        dto.setCouples(List.of(couples));
        return dto;
    }

    /**
     * Builds customer → customer account → billing account → user account. Each entity is
     * persisted before the next one points at it.
     */
    private static UserAccount userAccount(EntityManager em, String customerCode) {
        Customer customer = new Customer();
        customer.setCode(customerCode);
        em.persist(customer);
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setCustomer(customer);
        em.persist(customerAccount);
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCustomerAccount(customerAccount);
        em.persist(billingAccount);
        UserAccount userAccount = new UserAccount();
        userAccount.setBillingAccount(billingAccount);
        em.persist(userAccount);
        return userAccount;
    }

    private void subscription(UserAccount userAccount, String code, Date terminationDate) {
        Subscription subscription = new Subscription();
        subscription.setCode(code);
        subscription.setUserAccount(userAccount);
        subscription.setTerminationDate(terminationDate);
        // Goes through SubscriptionService.create instead of em.persist, so the service's own
        // handling of a new subscription applies.
        subscriptionService.create(subscription);
    }
}
