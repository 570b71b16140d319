/*
 * Tests single services directly inside transactions rather than through jobs. The services
 * covered are Biztalk payload building and sending, the initial-quantity notification script
 * called through the scripts endpoint, wallet operation lookups by period and code, contract
 * creation that skips duplicates, and terminal history on creation. A final test checks that the
 * Flyway schema history table exists. Entities are built with the base-class helpers or persisted
 * inline, and results are read back through SQL or the services' own finders.
 */
package org.cyberix.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.cyberix.admin.job.JobUtils;
import org.cyberix.dto.biztalk.response.BiztalkResponseDTO;
import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.biztalk.BiztalkService;
import org.cyberix.service.contract.ContractIngService;
import org.cyberix.service.history.TerminalHistoryService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;
import org.junit.jupiter.api.Test;

class TerminalServicesTest extends TerminalTestBase {

    @Inject
    BiztalkService biztalkService;
    @Inject
    WalletOperationServiceIngenico walletOperationServiceIngenico;
    @Inject
    ContractIngService contractIngService;
    @Inject
    TerminalService terminalService;
    @Inject
    TerminalHistoryService terminalHistoryService;

    @Test
    void anInvoiceIsSentToBiztalkAsAnOrderWithTheSellersMaterials() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 3);
        String number = unique("INV");
        // A single transaction keeps the invoice, its line and the rated transaction managed while
        // the payload is built; the payload and the answer body come back as a two-element array.
        String[] payloadAndAnswer = inTransaction(() -> {
            Seller seller = new Seller();
            seller.setCode(unique("SELLER"));
            // The seller's material map sends PR_SLM_SERVER to MAT-SLM, which the payload is
            // expected to carry for the subscription's line.
            seller.setCfValue("CF_SELLER_MATERIALS", Map.of("PR_SLM_SERVER", "MAT-SLM"));
            em().persist(seller);
            Invoice invoice = new Invoice();
            invoice.setInvoiceNumber(number);
            invoice.setSeller(seller);
            invoice.setBillingAccount(em().find(BillingAccount.class, account.getBillingAccount().getId()));
            invoice.setInvoiceDate(new java.util.Date());
            em().persist(invoice);
            InvoiceLine line = new InvoiceLine();
            line.setInvoice(invoice);
            line.setSubscription(em().find(Subscription.class, subscription.getId()));
            line.setAmountWithTax(new BigDecimal("120.50"));
            em().persist(line);
            // JPA does not fill inverse collections on persist, so the line is also added to the
            // invoice by hand for the payload builder to see it.
            invoice.getInvoiceLines().add(line);
            RatedTransaction ratedTransaction = new RatedTransaction();
            ratedTransaction.setInvoiceLine(line);
            ratedTransaction.setStartDate(Timestamp.valueOf("2024-03-01 00:00:00"));
            ratedTransaction.setEndDate(Timestamp.valueOf("2024-03-31 00:00:00"));
            em().persist(ratedTransaction);
            line.getRatedTransactions().add(ratedTransaction);
            em().flush();
            // After the flush, refresh reloads the subscription's state from the database, so its
            // collections reflect the rows written so far.
            em().refresh(line.getSubscription());
            JobExecutionResultImpl result = new JobExecutionResultImpl();
            String payload = biztalkService.createBiztalkPayload(invoice, biztalkService.getAllMaterialsFromSeller(seller, result), result);
            HttpResponse<?> response = biztalkService.sendPayloadToBiztalk(payload);
            return new String[] { payload, response.body().toString() };
        });

        assertTrue(payloadAndAnswer[0].contains("\"material\":\"MAT-SLM\""), payloadAndAnswer[0]);
        assertTrue(payloadAndAnswer[0].contains("\"amount\":\"120.50\""), payloadAndAnswer[0]);
        BiztalkResponseDTO answer = JobUtils.createBiztalkResponseDto(payloadAndAnswer[1]);
        assertEquals("S", answer.getGlobalStatus());
        // The answer is expected to echo the invoice number with a BZ- prefix as the internal
        // reference.
        assertEquals("BZ-" + number, answer.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
        // An empty order is expected to come back with global status E.
        assertEquals("E", JobUtils.createBiztalkResponseDto(biztalkService.sendPayloadToBiztalk("{\"order\":{}}").body().toString()).getGlobalStatus());
    }

    @Test
    void theNotificationScriptRecordsTheInitialQuantityAndRemainingAmountOnce() throws Exception {
        Subscription subscription = subscription(account(), "PR_SELF_DECLARATION", 4);
        attribute(subscription, "PR_SELF_DECLARATION", "PRICE", 1.5);
        // The script endpoint receives the context entity as a reference made of a type and an id.
        String body = "{\"CONTEXT_ENTITY\":{\"entity\":\"Subscription\",\"id\":" + subscription.getId() + "}}";
        String path = "/scripts/org.cyberix.service.script.ScriptNotifInitialQuantitySubscriptionIngenico/execute";

        assertEquals(200, http("POST", path, body).statusCode());
        // Setting the quantity to 9 between the two calls shows that the second call does not
        // overwrite the recorded values: the initial quantity stays 4.
        sql("update billing_service_instance set quantity = 9 where subscription_id = ?", subscription.getId());
        assertEquals(200, http("POST", path, body).statusCode());

        // The custom field values are JSON; ->0->>'long' reads the first stored value as text,
        // hence the string "4".
        assertEquals("4", sql("select cf_values->'CF_SI_INITIAL_QUANTITY'->0->>'long' as v from billing_service_instance where subscription_id = ?", subscription.getId()).get(0).get("v"));
        assertEquals("216.0", sql("select cf_values->'CF_SUB_REMAINING_OPENING_OF_THE_PERIOD'->0->>'double' as v from billing_subscription where id = ?", subscription.getId()).get(0).get("v"));
    }

    @Test
    void walletOperationsAreFoundByPeriodAndCodeAndTheLastOne() throws Exception {
        Subscription subscription = subscription(account(), "PR_SLM_SERVER", 1);
        // Two operations a month apart; the later one, March, is both the last created and the one
        // with the latest operation date.
        walletOperation(subscription, "RC_CH_SLM_SERVER", "02/2024", null, Timestamp.valueOf("2024-02-25 00:00:00"));
        walletOperation(subscription, "RC_CH_SLM_SERVER", "03/2024", null, Timestamp.valueOf("2024-03-25 00:00:00"));

        inTransaction(() -> {
            Subscription managed = em().find(Subscription.class, subscription.getId());
            assertEquals("02/2024", walletOperationServiceIngenico.findBySubscriptionAndPeriodAndCode(managed, "02/2024", "RC_CH_SLM_SERVER").getParameter1());
            // A period that has no operation gives null rather than an exception.
            assertEquals(null, walletOperationServiceIngenico.findBySubscriptionAndPeriodAndCode(managed, "04/2024", "RC_CH_SLM_SERVER"));
            assertEquals("03/2024", walletOperationServiceIngenico.findLastWalletOperationBySubscription(managed).getParameter1());
            return null;
        });
    }

    @Test
    void aContractIsCreatedOncePerCodeAndCommandPost() throws Exception {
        String code = unique("CTR");
        // CP1 comes twice, so the second call must find the existing contract; two rows are
        // expected, not three.
        for (String commandPost : List.of("CP1", "CP1", "CP2")) {
            ContractIngDTO contract = new ContractIngDTO();
            contract.setCode(code);
            contract.setCommandPost(commandPost);
            inTransaction(() -> {
                contractIngService.createIfNotExist(contract);
                return null;
            });
        }

        assertEquals(List.of(Map.of("command_post", "CP1"), Map.of("command_post", "CP2")), sql("select command_post from ing_contract where code = ? order by command_post", code));
        assertTrue(inTransaction(() -> contractIngService.findByCodeAndCommandPost(code, "CP2").isPresent()));
    }

    @Test
    void aNewTerminalHasItsFirstRatedMonthInItsHistory() throws Exception {
        UserAccount account = account();
        Subscription subscription = subscription(account, "PR_SLM_SERVER", 1);
        String serial = unique("SN");
        List<String> months = inTransaction(() -> {
            terminalService.create(em().find(BillingAccount.class, account.getBillingAccount().getId()), em().find(Subscription.class, subscription.getId()),
                    new TerminalDTO().setSerialNumber(serial), "05/2024", "PR_SLM_SERVER");
            // The flush writes the pending terminal and history rows before list() reads them.
            em().flush();
            // Filtering by serial number keeps out history rows that other tests leave in the
            // shared database.
            return terminalHistoryService.list().stream().filter(h -> serial.equals(h.getTerminal().getSerialNumber())).map(h -> h.getMonth()).collect(Collectors.toList());
        });

        assertEquals(List.of("05/2024"), months);
    }

    @Test
    void theSchemaMigrationRanAtStart() throws Exception {
        assertEquals(1, sql("select table_name from information_schema.tables where table_name = 'flyway_schema_history'").size());
    }
}
