/*
 * Shared base for the terminal tests. A static block points the providers root at a temporary
 * folder if none is set yet. Injected services supply the entity manager and the job engine, and
 * each data helper wraps its work in inTransaction. account() must be called first, since
 * subscription() hangs off the user account it returns; attribute(), service() and
 * walletOperation() then work on that subscription. runJob() starts a job instance and polls its
 * result; report() builds the report JSON that is posted, and slmFile() reads back the stored
 * SLM_FILE row.
 */
package org.cyberix.terminal;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.Currency;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.test.ContainerTest;

/**
 * Test data of the terminal business (accounts, subscriptions, wallet operations), the SLM file
 * root in a temporary folder, and running a job as the platform does.
 */
abstract class TerminalTestBase extends ContainerTest {

    static {
        try {
            // kept when the container started already with the suite's folder
            if (System.getProperty("providers.rootDir") == null) {
                java.nio.file.Path root = Files.createTempDirectory("providers");
                // The default subfolder is created together with the new root.
                Files.createDirectories(root.resolve("default"));
                System.setProperty("providers.rootDir", root.toString());
            }
        } catch (IOException e) {
            // A static initializer cannot throw a checked IOException, so it is rethrown
            // unchecked, which fails class loading.
            throw new IllegalStateException(e);
        }
    }

    @Inject
    SubscriptionService subscriptionService;
    @Inject
    JobExecutionService jobExecutionService;
    @Inject
    JobExecutionResultService jobExecutionResultService;

    EntityManager em() {
        // Every helper gets its entity manager from the injected SubscriptionService.
        return subscriptionService.getEntityManager();
    }

    static String unique(String prefix) {
        // Appends the first eight characters of a random UUID, e.g. SN_1a2b3c4d, so codes do not
        // collide across tests and runs.
        return prefix + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A customer, customer account, billing account and user account under one new code. */
    UserAccount account() throws Exception {
        // One code serves all four account levels, so a test can find any of them through
        // account.getCode().
        String code = unique("BA");
        return inTransaction(() -> {
            // A new EUR currency and FR country are persisted on every call rather than looked up.
            Currency currency = new Currency();
            currency.setCurrencyCode("EUR");
            em().persist(currency);
            TradingCurrency tradingCurrency = new TradingCurrency();
            tradingCurrency.setCurrency(currency);
            em().persist(tradingCurrency);
            Country country = new Country();
            country.setCountryCode("FR");
            em().persist(country);
            Customer customer = new Customer();
            customer.setCode(code);
            em().persist(customer);
            CustomerAccount customerAccount = new CustomerAccount();
            customerAccount.setCode(code);
            customerAccount.setCustomer(customer);
            customerAccount.setTradingCurrency(tradingCurrency);
            em().persist(customerAccount);
            BillingAccount billingAccount = new BillingAccount();
            billingAccount.setCode(code);
            billingAccount.setCustomerAccount(customerAccount);
            billingAccount.setTradingCountry(country);
            billingAccount.setSubscriptionDate(new Date());
            // The next invoice date is set 75 days ahead; the self-declaration charge test derives
            // its expected month count from it.
            billingAccount.setNextInvoiceDate(Date.from(new Date().toInstant().plus(java.time.Duration.ofDays(75))));
            em().persist(billingAccount);
            UserAccount userAccount = new UserAccount();
            userAccount.setCode(code);
            userAccount.setBillingAccount(billingAccount);
            em().persist(userAccount);
            return userAccount;
        });
    }

    /** A subscription of the user account with active service instances of the given codes and quantities. */
    Subscription subscription(UserAccount userAccount, Object... codesAndQuantities) throws Exception {
        return inTransaction(() -> {
            Subscription subscription = new Subscription();
            subscription.setCode(unique("SUB"));
            subscription.setUserAccount(em().find(UserAccount.class, userAccount.getId()));
            subscription.setSubscriptionDate(new Date());
            em().persist(subscription);
            // Arguments are read in code/quantity pairs, e.g. ("PR_SLM_SERVER", 7, "PR_OTHER", 4)
            // gives two services; an odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < codesAndQuantities.length; i += 2) {
                ServiceInstance serviceInstance = new ServiceInstance();
                serviceInstance.setCode((String) codesAndQuantities[i]);
                // Going through toString lets any number type in: 7 becomes BigDecimal 7 and 2.5
                // becomes 2.5.
                serviceInstance.setQuantity(new BigDecimal(codesAndQuantities[i + 1].toString()));
                serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
                serviceInstance.setSubscription(subscription);
                em().persist(serviceInstance);
            }
            return subscription;
        });
    }

    /** Sets a number attribute (e.g. ZA01) on the subscription's service instance. */
    void attribute(Subscription subscription, String serviceCode, String attributeCode, double value) throws Exception {
        inTransaction(() -> {
            // An existing Attribute with this code is reused, otherwise one is created, so
            // repeated calls keep one definition per code.
            Attribute attribute = em().createQuery("select a from Attribute a where a.code = :code", Attribute.class).setParameter("code", attributeCode)
                    .getResultStream().findFirst().orElseGet(() -> {
                        Attribute created = new Attribute();
                        created.setCode(attributeCode);
                        em().persist(created);
                        return created;
                    });
            AttributeInstance attributeInstance = new AttributeInstance();
            attributeInstance.setAttribute(attribute);
            attributeInstance.setDoubleValue(value);
            // service() uses getSingleResult, so it throws when the subscription has no service of
            // that code or has more than one.
            attributeInstance.setServiceInstance(service(subscription, serviceCode));
            em().persist(attributeInstance);
            return null;
        });
    }

    ServiceInstance service(Subscription subscription, String code) {
        return em().createQuery("select s from ServiceInstance s where s.subscription.id = :id and s.code = :code", ServiceInstance.class)
                .setParameter("id", subscription.getId()).setParameter("code", code).getSingleResult();
    }

    WalletOperation walletOperation(Subscription subscription, String code, String period, Date startDate, Date operationDate) throws Exception {
        return inTransaction(() -> {
            WalletOperation walletOperation = new WalletOperation();
            walletOperation.setCode(code);
            walletOperation.setSubscription(em().find(Subscription.class, subscription.getId()));
            // parameter1 holds the period string such as 03/2024, which the wallet operation
            // finders match on.
            walletOperation.setParameter1(period);
            walletOperation.setStartDate(startDate);
            walletOperation.setOperationDate(operationDate);
            em().persist(walletOperation);
            return walletOperation;
        });
    }

    /** Runs a new job instance of the template as the platform does and waits for its end. */
    JobExecutionResultImpl runJob(String jobTemplate, Map<String, Object> cfValues) throws Exception {
        JobInstance jobInstance = inTransaction(() -> {
            JobInstance instance = new JobInstance();
            instance.setCode(unique(jobTemplate));
            instance.setJobTemplate(jobTemplate);
            cfValues.forEach(instance::setCfValue);
            em().persist(instance);
            return instance;
        });
        // The returned result id is polled below until its status leaves RUNNING.
        Long resultId = jobExecutionService.executeJob(jobInstance, null, JobLauncherEnum.API);
        // 600 polls 100 ms apart give the job about one minute before the helper gives up with an
        // exception.
        for (int i = 0; i < 600; i++) {
            // Each poll reloads the result inside inTransaction instead of reusing an earlier
            // entity.
            JobExecutionResultImpl result = inTransaction(() -> jobExecutionResultService.findById(resultId));
            if (result.getStatus() != JobExecutionResultStatusEnum.RUNNING) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("Job " + jobTemplate + " still running");
    }

    /** Values of the SLM_FILE row whose file name starts with the customer id. */
    Map<String, Object> slmFile(String customerId) throws Exception {
        // field_values is cast to text so Jackson can parse it below.
        List<Map<String, Object>> rows = sql("select field_values::text as v from cust_table_record where table_code = 'SLM_FILE' and field_values->>'billing_account_code' = ?", customerId);
        // Takes the last row returned; with no matching row, rows.get(-1) throws
        // IndexOutOfBoundsException.
        return new com.fasterxml.jackson.databind.ObjectMapper().readValue((String) rows.get(rows.size() - 1).get("v"), Map.class);
    }

    /** A report in the JSON the terminal report resources take. */
    static String report(String customerId, String month, String salesDoc, String... serials) {
        StringBuilder terminals = new StringBuilder();
        for (String serial : serials) {
            // Each terminal gets the same fixed connection dates, part number and single license;
            // only the serial varies, and entries are joined by commas.
            terminals.append(terminals.length() == 0 ? "" : ",").append("{\"firstConnection\":\"2024-01-05\",\"lastConnection\":\"2024-03-20\",\"pn\":\"PN1\",\"sn\":\"")
                    .append(serial).append("\",\"licenses\":[{\"license\":\"L1\",\"quantity\":\"1\"}]}");
        }
        // salesOrg and gidate are fixed; the gidate 15/03/2024 is what the tests later expect as
        // event_date 2024-03-15.
        return "{\"salesOrg\":1000,\"month\":\"" + month + "\",\"customerId\":\"" + customerId + "\",\"gidate\":\"15/03/2024\",\"sales\":[{\"salesDoc\":\"" + salesDoc
                + "\",\"terminals\":[" + terminals + "]}]}";
    }
}
