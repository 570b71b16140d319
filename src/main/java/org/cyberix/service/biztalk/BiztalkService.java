/*
 * Turns invoices into JSON order payloads and posts them over HTTP to an endpoint whose URL and
 * basic-auth credentials come from the keystore. A job first takes the iterator of unsent invoice
 * ids and reads each seller's service-code-to-material map. For each invoice it builds a payload,
 * with either one order item per invoice line or one item per material with amounts summed, and
 * sends it. Both builders map a service code to its material with SWAND_PAYOS as the default. Both
 * fill the same Order header from the invoice and its billing account.
 */
package org.cyberix.service.biztalk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.commons.keystore.KeystoreManager;
import org.cyberix.dto.biztalk.BiztalkDTO;
import org.cyberix.dto.biztalk.Condition;
import org.cyberix.dto.biztalk.Conditions;
import org.cyberix.dto.biztalk.Order;
import org.cyberix.dto.biztalk.OrderItem;
import org.cyberix.dto.biztalk.OrderItems;
import org.cyberix.dto.biztalk.Partner;
import org.cyberix.dto.biztalk.Partners;
import org.cyberix.dto.biztalk.Text;
import org.cyberix.dto.biztalk.Texts;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class BiztalkService {

    /**
     * These values are read once, when the class is initialised, and shared by every instance and
     * call.
     */
    private static final String USERNAME = KeystoreManager.retrieveCredential("biztalk.username");
    private static final String PASSWORD = KeystoreManager.retrieveCredential("biztalk.password");
    private static final String URL = KeystoreManager.retrieveCredential("biztalk.url");

    /**
     * Custom field of a seller holding the Biztalk material of each service code.
     */
    private static final String CF_SELLER_MATERIALS = "CF_SELLER_MATERIALS";

    @Inject
    private BillingRunServiceIngenico billingRunServiceIngenico;

    /**
     * Ids of the invoices to send that have no payload yet.
     */
    public Optional<Iterator<Long>> initJobAndGetDataToProcess() {
        // The Optional is present whenever a value is returned. An absence of work appears as an
        // iterator with no elements.
        return Optional.of(billingRunServiceIngenico.findByUnsentInvoices().iterator());
    }

    /**
     * The seller's materials by service code; empty, with a line in the job report, when the seller
     * has none.
     */
    public Map<String, String> getAllMaterialsFromSeller(Seller seller, JobExecutionResultImpl jobExecutionResult) {
        // LinkedHashMap keeps the custom field's entry order. Keys and values pass through
        // String.valueOf, so a null material becomes the text "null".
        Map<String, String> materialMap = new LinkedHashMap<>();
        Object materials = seller.getCfValue(CF_SELLER_MATERIALS);
        // Any value that is not a Map, including null, counts as no materials. The returned map is
        // then empty, and every lookup falls back to the default material.
        if (materials instanceof Map) {
            ((Map<?, ?>) materials).forEach((code, material) -> materialMap.put(String.valueOf(code), String.valueOf(material)));
        } else {
            jobExecutionResult.addReport("No Biztalk material defined for seller " + seller.getCode());
        }
        return materialMap;
    }

    /**
     * Each line's material is the one of its service in materialMap, SWAND_PAYOS when it has none.
     * Preconditions: every invoice line needs a subscription with at least one service instance
     * and at least one rated transaction, since get(0) is called on both lists.
     */
    public String createBiztalkPayload(Invoice invoice, Map<String, String> materialMap, JobExecutionResultImpl jobExecutionResult) {
        System.out.println("USERNAME : " + USERNAME);
        System.out.println("URL : " + URL);
        String currency = invoice.getBillingAccount().getCustomerAccount().getTradingCurrency().getCurrencyCode();
        List<Partners> partnersList = new ArrayList<>();
        List<OrderItem> orderItemList = new ArrayList<>();
        // The billing period of the whole order comes from a single rated transaction, chosen in
        // the loop below.
        Date billingPeriodStartDate = null;
        Date billingPeriodEndDate = null;
        // Item numbers are the 1-based positions of the lines, so the third invoice line becomes
        // item "3".
        for (int i = 0; i < invoice.getInvoiceLines().size(); i++) {
            InvoiceLine invoiceLine = invoice.getInvoiceLines().get(i);
            List<Conditions> conditionsList = new ArrayList<>();
            // Each item carries one PR00 condition holding the line's amount with tax, written
            // with BigDecimal.toString.
            conditionsList.add(new Conditions(new Condition("PR00", invoiceLine.getAmountWithTax().toString())));
            List<Texts> textsList = new ArrayList<>();
            // Only the subscription's first service instance is used. It supplies both the
            // terminal count and the code looked up in materialMap.
            ServiceInstance serviceInstance = invoiceLine.getSubscription().getServiceInstances().get(0);
            // intValue drops any fraction of the quantity. The trailing date is the time the
            // payload is built, so two builds of the same invoice differ in this text.
            String text = "Terminals number : "
                    + serviceInstance.getQuantity().intValue()
                    + ", "
                    + "Service label : "
                    + serviceInstance.getCode()
                    + ", "
                    + "Sales Doc : "
                    + invoiceLine.getSubscription().getCode()
                    + ", "
                    + "Date : "
                    + new Date();
            textsList.add(new Texts(new Text(text)));
            // The item quantity is always "1". The amount and the terminal count travel in the
            // condition and the text instead.
            orderItemList.add(new OrderItem(Integer.toString(i + 1), materialMap.getOrDefault(serviceInstance.getCode(), "SWAND_PAYOS"), "1", conditionsList, textsList));
            // Both dates are set together, so this normally takes the first line's first rated
            // transaction. A later line is used only if those dates came back null.
            if (billingPeriodStartDate == null && billingPeriodEndDate == null) {
                billingPeriodStartDate = invoiceLine.getRatedTransactions().get(0).getStartDate();
                billingPeriodEndDate = invoiceLine.getRatedTransactions().get(0).getEndDate();
            }
        }

        OrderItems orderItems = new OrderItems(orderItemList);

        partnersList.add(new Partners(new Partner("Sold-To", invoice.getBillingAccount().getCode())));

        // The billing account's subscription date fills two consecutive Order fields. Every date
        // uses the millisecond date-time pattern.
        BiztalkDTO biztalkDTO = new BiztalkDTO(
                new Order(invoice.getInvoiceNumber(),
                        "Order_" + invoice.getBillingAccount().getTradingCountry().getCountryCode(),
                        DateUtils.formatDateWithPattern(invoice.getAuditable().getCreated(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(invoice.getInvoiceDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        currency,
                        DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(billingPeriodStartDate, DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(billingPeriodEndDate, DateUtils.DATE_TIME_MS_PATTERN),
                        partnersList,
                        orderItems
                )
        );

        // If serialisation fails, the stack trace is printed and this fallback text is returned in
        // place of JSON.
        String jsonStr = "error during json creation";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            jsonStr = objectMapper.writeValueAsString(biztalkDTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Like createBiztalkPayload, with one item per material: the amounts of its lines added up, the
     * terminals and sales documents of their subscriptions. The billing period is the month starting on periodStartDay
     * that holds the start of the first line's first rated transaction, e.g. day 25 and a start on
     * 2024-03-02 give 2024-02-25 to 2024-03-24.
     */
    public String createBiztalkPayloadAggreged(Invoice invoice, Map<String, String> materialMap, JobExecutionResultImpl jobExecutionResult, Integer periodStartDay) {
        // TreeMaps sort materials by name, so item numbers follow that order. For example,
        // materials B and A make A item 1 and B item 2.
        Map<String, BigDecimal> amounts = new TreeMap<>();
        Map<String, Map<String, Integer>> terminalsBySalesDoc = new TreeMap<>();
        for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            ServiceInstance serviceInstance = invoiceLine.getSubscription().getServiceInstances().get(0);
            String material = materialMap.getOrDefault(serviceInstance.getCode(), "SWAND_PAYOS");
            // merge adds each line's amount with tax to the running total of its material.
            amounts.merge(material, invoiceLine.getAmountWithTax(), BigDecimal::add);
            // For each material, this maps a subscription code to its terminal count. A
            // subscription seen on several lines of the same material is counted once, and the
            // last line's quantity wins.
            terminalsBySalesDoc.computeIfAbsent(material, m -> new LinkedHashMap<>()).put(invoiceLine.getSubscription().getCode(), serviceInstance.getQuantity().intValue());
        }
        List<OrderItem> orderItemList = new ArrayList<>();
        for (String material : amounts.keySet()) {
            List<Conditions> conditionsList = List.of(new Conditions(new Condition("PR00", amounts.get(material).toString())));
            Map<String, Integer> terminals = terminalsBySalesDoc.get(material);
            // For example, sales documents S1 with 2 terminals and S2 with 3 under one material
            // give "Terminals number : 5, Sales Doc : S1 S2".
            String text = "Terminals number : " + terminals.values().stream().mapToInt(Integer::intValue).sum() + ", Sales Doc : " + String.join(" ", terminals.keySet())
                    + ", Date : " + new Date();
            // The item number is the list size plus one, giving 1, 2, 3 in material order.
            orderItemList.add(new OrderItem(Integer.toString(orderItemList.size() + 1), material, "1", conditionsList, List.of(new Texts(new Text(text)))));
        }

        // Needs at least one invoice line, and that line needs at least one rated transaction.
        // Only the date part of that start is kept.
        LocalDate firstDay = DateUtils.toLocalDateTime(invoice.getInvoiceLines().get(0).getRatedTransactions().get(0).getStartDate()).toLocalDate();
        // The start day is clamped to the month's length, so periodStartDay 31 in a 30-day month
        // gives day 30.
        LocalDate periodStart = firstDay.withDayOfMonth(Math.min(periodStartDay, firstDay.lengthOfMonth()));
        // A start day later than firstDay means the period began in the previous month. It is
        // clamped again to that month's length, so day 31 becomes the last day of February.
        if (periodStart.isAfter(firstDay)) {
            periodStart = periodStart.minusMonths(1).withDayOfMonth(Math.min(periodStartDay, periodStart.minusMonths(1).lengthOfMonth()));
        }
        Date billingPeriodStartDate = DateUtils.toDate(periodStart.atStartOfDay());
        // The end is one day before the same day of the following month, both at midnight. For day
        // 25 it is the 24th of the next month.
        Date billingPeriodEndDate = DateUtils.toDate(periodStart.plusMonths(1).minusDays(1).atStartOfDay());

        String currency = invoice.getBillingAccount().getCustomerAccount().getTradingCurrency().getCurrencyCode();
        List<Partners> partnersList = List.of(new Partners(new Partner("Sold-To", invoice.getBillingAccount().getCode())));
        BiztalkDTO biztalkDTO = new BiztalkDTO(
                new Order(invoice.getInvoiceNumber(),
                        "Order_" + invoice.getBillingAccount().getTradingCountry().getCountryCode(),
                        DateUtils.formatDateWithPattern(invoice.getAuditable().getCreated(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(invoice.getInvoiceDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        currency,
                        DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(billingPeriodStartDate, DateUtils.DATE_TIME_MS_PATTERN),
                        DateUtils.formatDateWithPattern(billingPeriodEndDate, DateUtils.DATE_TIME_MS_PATTERN),
                        partnersList,
                        new OrderItems(orderItemList)
                )
        );
        // Unlike createBiztalkPayload, a serialisation failure is recorded in the job report under
        // the invoice id before the fallback text is returned.
        try {
            return new ObjectMapper().writeValueAsString(biztalkDTO);
        } catch (IOException e) {
            jobExecutionResult.addReport("Invoice " + invoice.getId() + ": " + e.getMessage());
            return "error during json creation";
        }
    }

    public HttpResponse sendPayloadToBiztalk(String payload) {
        // A new client is created on every send. No connection state is kept between calls.
        HttpClient httpClient = HttpClient.newHttpClient();
        HttpRequest httpRequest;

        try {
            // createPostRequest throws URISyntaxException only when URL is not a valid URI, which
            // is rethrown as a BusinessApiException.
            httpRequest = createPostRequest(payload);
        } catch (URISyntaxException e) {
            throw new BusinessApiException("Error when creating HttpRequest : " + e.getMessage());
        }

        try {
            // The body is read as a String. Any HTTP status, including error codes, is returned to
            // the caller rather than thrown.
            HttpResponse httpResponse = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            return httpResponse;
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BusinessApiException("Error when sending HttpRequest : " + e.getMessage());
        }
    }

    private HttpRequest createPostRequest(String body) throws URISyntaxException {
        // The payload is posted unchanged, and the keystore credentials go in the Authorization
        // header.
        return HttpRequest.newBuilder()
                .uri(new URI(URL))
                .headers("Content-Type", "text/plain;charset=UTF-8")
                .header("Authorization", getBasicAuthenticationHeader(USERNAME, PASSWORD))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    private String getBasicAuthenticationHeader(String username, String password) {
        String valueToEncode = username + ":" + password;
        // The header is the Basic scheme: "Basic " followed by the Base64 form of
        // "username:password".
        return "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes());
    }
}
