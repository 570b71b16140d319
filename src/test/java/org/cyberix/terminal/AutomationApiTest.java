/*
 * Sends an order through AutomationAPI and checks the records it creates, then sends the order
 * again with a changed quantity. seller() first stores a country, currency, trading currency,
 * language and seller, and creates any reference codes the order names that are not yet stored.
 * The test checks the stored rows with SQL and JSON paths into cf_values. Between the two orders
 * it runs the initial-quantity notification script on the subscription, then checks the
 * initial-quantity custom field after the update.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.cyberix.api.AutomationAPI;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.Currency;
import org.cyberix.model.billing.IsoIcd;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.TaxCategory;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.shared.Title;
import org.cyberix.service.script.ScriptInstanceService;
import org.junit.jupiter.api.Test;

/**
 * em(), unique(), sql() and inTransaction() come from TerminalTestBase.
 */
class AutomationApiTest extends TerminalTestBase {

    @Inject
    AutomationAPI automationAPI;
    @Inject
    ScriptInstanceService scriptInstanceService;

    /**
     * Creates the entity only when no row has this code, so shared reference data is made once and
     * then reused across runs. The JPQL uses the class's simple name as the entity name.
     */
    private <T extends BusinessEntity> void catalog(Class<T> type, String code, Supplier<T> creator) {
        if (em().createQuery("select count(e) from " + type.getSimpleName() + " e where e.code = :code", Long.class).setParameter("code", code).getSingleResult() == 0) {
            T entity = creator.get();
            entity.setCode(code);
            em().persist(entity);
        }
    }

    /**
     * Every call stores a new country, currency, trading currency, language and seller. The seller
     * code it returns serves as the sales organisation of the order.
     */
    private String seller() throws Exception {
        String code = unique("SO");
        inTransaction(() -> {
            Country country = new Country();
            country.setCountryCode("FR");
            em().persist(country);
            Currency currency = new Currency();
            currency.setCurrencyCode("EUR");
            em().persist(currency);
            TradingCurrency tradingCurrency = new TradingCurrency();
            tradingCurrency.setCurrency(currency);
            em().persist(tradingCurrency);
            TradingLanguage language = new TradingLanguage();
            language.setLanguageCode("ENG");
            em().persist(language);
            Seller seller = new Seller();
            seller.setCode(code);
            seller.setTradingCountry(country);
            em().persist(seller);
            // Reference codes the order uses for category, title, tax category, offer, billing
            // cycle, product and attributes.
            catalog(CustomerCategory.class, "CLIENT", CustomerCategory::new);
            catalog(Title.class, "Company", Title::new);
            catalog(IsoIcd.class, "0002", IsoIcd::new);
            catalog(TaxCategory.class, "EXEMPTED", TaxCategory::new);
            catalog(OfferTemplate.class, "001", OfferTemplate::new);
            catalog(BillingCycle.class, "BC_ANDROID_MONTHLY_25TH", BillingCycle::new);
            catalog(Product.class, "PR_SLM_SERVER", Product::new);
            for (String attribute : List.of("HWCODE", "COMMAND_POST", "REFUSE_STATUS", "ZA01")) {
                catalog(Attribute.class, attribute, Attribute::new);
            }
            return null;
        });
        return code;
    }

    /**
     * Builds one account with one subscription and one service. Only the sales org, sold-to, sales
     * document and quantity vary between calls.
     */
    private static AccountDTO order(String salesOrg, String soldTo, String salesDoc, int quantity) {
        PriceCondDTO price = new PriceCondDTO();
        price.setName("ZA01");
        price.setPrice(2.5);
        price.setCurrencyServices("EUR");
        ServiceDTO service = new ServiceDTO();
        service.setProduct("PR_SLM_SERVER");
        service.setQuantity(quantity);
        service.setHwCode("HW1");
        service.setCommandPost("CP1");
        service.setRefuseStatus("");
        service.setIsSelfdeclaration(false);
        service.setPriceCond(List.of(price));
        SubscriptionDTO subscription = new SubscriptionDTO();
        subscription.setOffer("001");
        subscription.setSalesDoc(salesDoc);
        subscription.setBillingCycle("BC_MONTHLY_25TH");
        subscription.setContractCode("CTR-" + salesDoc);
        subscription.setExternalReference("EXT-" + salesDoc);
        subscription.setTrackerName("TRACKER");
        subscription.setContractDuration("M36");
        subscription.setServices(List.of(service));
        AccountDTO account = new AccountDTO();
        account.setSalesOrg(salesOrg);
        account.setPayer("P1");
        account.setBillTo("B1");
        account.setSoldTo(soldTo);
        account.setCurrency("EUR");
        account.setDescriptionSoldTo("Sold to");
        account.setCompanyCode("C100");
        account.setExemptionReason("Export");
        account.setSubscriptions(List.of(subscription));
        return account;
    }

    @Test
    void anOrderCreatesTheHierarchyTheSubscriptionItsCustomFieldsAndTheContractThenUpdatesTheQuantity() throws Exception {
        String salesOrg = seller();
        String soldTo = unique("T");
        String salesDoc = unique("SD");
        // The account code the test expects, joined from sales org, payer, bill-to and sold-to.
        String code = salesOrg + "_P1_B1_" + soldTo;

        automationAPI.createOrUpdateAccountHierarchyAndSubscription(order(salesOrg, soldTo, salesDoc, 5));

        // The billing account stores the payer in a custom field and takes the EXEMPTED tax
        // category.
        assertEquals(List.of(Map.of("p", "P1", "tax", "EXEMPTED")), sql("select ba.cf_values->'CF_BA_PAYER'->0->>'string' as p, t.code as tax from billing_billing_account ba join billing_tax_category t on t.id = ba.tax_category_id where ba.code = ?", code));
        // The quantity is compared as text with trailing zeros and any trailing point removed, so
        // a stored 5.000 reads as 5. The price matrix holds price and currency as 2.5|EUR.
        assertEquals(List.of(Map.of("status", "ACTIVE", "quantity", "5", "matrix", "2.5|EUR")), sql("select si.status, trim(trailing '.' from trim(trailing '0' from si.quantity::text)) as quantity, si.cf_values->'CF_SI_PRICE_COND_MATRIX'->0->'map'->'ZA01'->>'string' as matrix from billing_service_instance si join billing_subscription s on s.id = si.subscription_id where s.code = ?", salesDoc));
        assertEquals("EXT-" + salesDoc, sql("select cf_values->'CF_SUB_EXTERNAL_REFERENCE'->0->>'string' as v from billing_subscription where code = ?", salesDoc).get(0).get("v"));
        assertEquals(1, sql("select id from ing_contract where code = ? and command_post = 'CP1'", "CTR-" + salesDoc).size());
        // The customer is expected to carry registration number 123456789.
        assertEquals(1, sql("select r.id from crm_registration_number r join crm_customer c on c.id = r.customer_id where c.code = ? and r.registration_no = '123456789'", code).size());

        // A HashMap wraps the context, since Map.of gives an immutable map. The subscription is
        // loaded in the same transaction the script runs in.
        inTransaction(() -> scriptInstanceService.execute("org.cyberix.service.script.ScriptNotifInitialQuantitySubscriptionIngenico", new HashMap<>(Map.of("CONTEXT_ENTITY",
                em().createQuery("select s from Subscription s where s.code = :code", Subscription.class).setParameter("code", salesDoc).getSingleResult()))));
        // Same sales document and quantity 6, so the existing subscription is updated rather than
        // a new one created.
        automationAPI.createOrUpdateAccountHierarchyAndSubscription(order(salesOrg, soldTo, salesDoc, 6));

        // After the update, the initial-quantity custom field is expected to read 6.
        assertEquals(List.of(Map.of("q", "6")), sql("select si.cf_values->'CF_SI_INITIAL_QUANTITY'->0->>'long' as q from billing_service_instance si join billing_subscription s on s.id = si.subscription_id where s.code = ?", salesDoc));
    }
}
