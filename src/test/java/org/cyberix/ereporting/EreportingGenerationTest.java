/*
 * Runs e-reporting generation inside the container against real persistence. Each test builds a
 * seller with a monthly e-reporting setting that writes into a temp directory, and adds invoice
 * lines through the helpers. It then calls the generation service in its own transaction and
 * checks the produced file, the period row, the per-rate totals and the status history. Four cases
 * are covered. The first is normal XML output for the last closed month. The others are a seller
 * with no setting, a seller without SIREN, and a setting whose script writes the file instead of
 * the XML marshalling.
 */
package org.cyberix.ereporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.IsoIcd;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodicityEnum;
import org.cyberix.model.ereporting.EreportingSetting;
import org.cyberix.model.ereporting.EreportingVatRegime;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.ereporting.EreportingDocument;
import org.cyberix.service.ereporting.EreportingGenerationService;
import org.cyberix.service.ereporting.EreportingSettingService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ereporting.EreportingGenerationScriptInterface;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

class EreportingGenerationTest extends ContainerTest {

    /**
     * Day format used in both the file name and the document Id for the period bounds.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    @Inject
    private EreportingGenerationService generationService;

    @Inject
    private EreportingSettingService settingService;

    @Inject
    private SellerService sellerService;

    /**
     * First day of the month before the current one, i.e. the last closed month that monthly
     * generation is expected to cover. It is computed from the clock when the test instance is
     * created.
     */
    private final LocalDate lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1);

    @Test
    void generatesTheLastClosedMonthOfTheNonTaxableLines() throws Exception {
        Path output = Files.createTempDirectory("ereporting");
        // Setup runs in one transaction, so the seller, setting and lines are committed before
        // generation reads them.
        Long sellerId = inTransaction(() -> {
            EntityManager em = sellerService.getEntityManager();
            Seller seller = seller(em, "123456789", output, null);
            BillingAccount person = billingAccount(em, false);
            Invoice a = invoice(em);
            Invoice b = invoice(em);
            // Only lines of the non-company account dated inside last month count. The company
            // line and the line dated in the following month are left out of every total below.
            line(em, seller, person, a, lastMonth.withDayOfMonth(3), "20", "100.00", "20.00");
            line(em, seller, person, a, lastMonth.withDayOfMonth(3), "5.5", "10.00", "0.55");
            line(em, seller, person, b, lastMonth.withDayOfMonth(3), "20", "50.00", "10.00");
            line(em, seller, person, b, lastMonth.withDayOfMonth(15), "20", "40.00", "8.00");
            line(em, seller, billingAccount(em, true), b, lastMonth.withDayOfMonth(3), "20", "1000.00", "200.00");
            line(em, seller, person, a, lastMonth.plusMonths(1), "20", "1000.00", "200.00");
            return seller.getId();
        });

        EreportingPeriod period = inTransaction(() -> generationService.generateFlux103(sellerService.findById(sellerId)));

        String start = lastMonth.format(DAY);
        String end = lastMonth.plusMonths(1).minusDays(1).format(DAY);
        // The file name and Id both use the SIREN, flux 10.3 and the month's bounds. The end bound
        // is the day before the first of the following month.
        Path file = output.resolve("ereporting_123456789_F10_3_" + start + "_" + end + ".xml");
        assertEquals(file.toString(), period.getGeneratedFilePath());
        String xml = Files.readString(file);
        assertTrue(xml.contains("<Id>123456789-10.3-" + start + "-" + end + "</Id>"), xml);
        assertTrue(xml.contains("<StartDate>" + start + "</StartDate>") && xml.contains("<EndDate>" + end + "</EndDate>"), xml);
        // There is one Transactions block per day with lines, and days 3 and 15 give two. Day 3
        // totals 100.00 + 10.00 + 50.00 = 160.00 before tax across both invoices.
        assertEquals(2, xml.split("<Transactions>").length - 1, xml);
        assertTrue(xml.contains("<TaxExclusiveAmount>160.00</TaxExclusiveAmount>"), xml);
        // The 5.5 rate is written with two decimals.
        assertTrue(xml.contains("<TaxPercent>5.50</TaxPercent>"), xml);

        Map<String, Object> row = sql("select status, transaction_count from ereporting_period where id = ?", period.getId()).get(0);
        assertEquals("AVAILABLE", row.get("status"));
        // Four lines are reported. The 5.5 rate has the single 10.00 line. The 20 rate has 100 +
        // 50 + 40 = 190 over three lines. The numerics come back from the database at scale 12.
        assertEquals(4, row.get("transaction_count"));
        assertEquals(List.of(Map.of("vat_rate", new BigDecimal("5.500000000000"), "ht_amount", new BigDecimal("10.000000000000"), "transaction_count", 1),
                Map.of("vat_rate", new BigDecimal("20.000000000000"), "ht_amount", new BigDecimal("190.000000000000"), "transaction_count", 3)),
                sql("select vat_rate, ht_amount, transaction_count from ereporting_period_rate_total where period_id = ? order by vat_rate", period.getId()));

        // the period is recorded once: asking again, on demand, gives it back as it is
        EreportingPeriod again = inTransaction(() -> generationService.generateForClosedPeriod(sellerService.findById(sellerId)));
        // generateForClosedPeriod returns the existing period instead of generating another, and
        // the history still holds only the first run's three statuses.
        assertEquals(period.getId(), again.getId());
        assertEquals(List.of("PENDING", "GENERATED", "AVAILABLE"),
                sql("select status from ereporting_period_history where period_id = ? order by id", period.getId()).stream().map(r -> r.get("status")).toList());
    }

    @Test
    void aSellerWithoutSettingIsNotReported() throws Exception {
        Long sellerId = inTransaction(() -> {
            Seller seller = new Seller();
            seller.setCode("ERE-" + UUID.randomUUID());
            sellerService.create(seller);
            return seller.getId();
        });

        // Without an e-reporting setting the service returns null and records no period.
        assertNull(inTransaction(() -> generationService.generateFlux103(sellerService.findById(sellerId))));
        assertTrue(sql("select id from ereporting_period where seller_id = ?", sellerId).isEmpty());
    }

    @Test
    void aSellerWithoutSirenEndsInError() throws Exception {
        Path output = Files.createTempDirectory("ereporting");
        Long sellerId = inTransaction(() -> {
            EntityManager em = sellerService.getEntityManager();
            Seller seller = seller(em, null, output, null);
            line(em, seller, billingAccount(em, false), invoice(em), lastMonth.withDayOfMonth(5), "20", "10.00", "2.00");
            return seller.getId();
        });

        EreportingPeriod period = inTransaction(() -> generationService.generateFlux103(sellerService.findById(sellerId)));

        Map<String, Object> row = sql("select status, error_diagnostics from ereporting_period where id = ?", period.getId()).get(0);
        // The period is recorded as ERROR with the diagnostic text, and nothing is written to the
        // output directory.
        assertEquals("ERROR", row.get("status"));
        assertEquals("SIREN registration number not found for seller; generation failed.", row.get("error_diagnostics"));
        try (var files = Files.list(output)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void theSettingsScriptWritesTheFileInsteadOfTheMarshalling() throws Exception {
        Path output = Files.createTempDirectory("ereporting");
        Long sellerId = inTransaction(() -> {
            EntityManager em = sellerService.getEntityManager();
            ScriptInstance script = new ScriptInstance();
            // The script instance's code is the nested class's name, and the seller's setting
            // points at that instance.
            script.setCode(SellerCodeScript.class.getName());
            em.persist(script);
            Seller seller = seller(em, null, output, script);
            line(em, seller, billingAccount(em, false), invoice(em), lastMonth.withDayOfMonth(5), "20", "10.00", "2.00");
            return seller.getId();
        });

        EreportingPeriod period = inTransaction(() -> generationService.generateFlux103(sellerService.findById(sellerId)));

        // No SIREN is set here, yet the period reaches AVAILABLE with the script's bytes as the
        // file content. The single line on day 5 makes one bucket, hence "1 day(s)".
        assertEquals("AVAILABLE", period.getStatus().name());
        assertEquals(period.getSeller().getCode() + ": 1 day(s)", Files.readString(Path.of(period.getGeneratedFilePath())));
    }

    /** Writes the seller's code and the number of days of transactions. */
    public static class SellerCodeScript extends Script implements EreportingGenerationScriptInterface {

        @Override
        public byte[] generate(Map<String, Object> context) {
            // The document and seller are taken from the context map under ERE_DOCUMENT and
            // SELLER. The bucket count is reported as days, encoded with the platform default
            // charset.
            EreportingDocument document = (EreportingDocument) context.get("ERE_DOCUMENT");
            return (((Seller) context.get("SELLER")).getCode() + ": " + document.getBuckets().size() + " day(s)").getBytes();
        }
    }

    /** A seller reporting monthly into the output directory, with its SIREN and generation script when given. */
    private Seller seller(EntityManager em, String siren, Path output, ScriptInstance script) {
        // The seller is persisted first so the registration number and setting can refer to it.
        Seller seller = new Seller();
        seller.setCode("ERE-" + UUID.randomUUID());
        seller.setDescription("Energie du Test");
        em.persist(seller);
        // A given SIREN is stored as a registration number under a newly persisted IsoIcd. It is
        // also added to the seller's collection, so the seller object sees it within the same
        // transaction.
        if (siren != null) {
            IsoIcd icd = new IsoIcd();
            icd.setCode("0002");
            em.persist(icd);
            RegistrationNumber number = new RegistrationNumber();
            number.setIsoIcd(icd);
            number.setRegistrationNo(siren);
            number.setSeller(seller);
            em.persist(number);
            seller.getRegistrationNumbers().add(number);
        }
        // Each seller gets its own VAT regime with a random code, monthly periodicity and a pinned
        // schema version.
        EreportingVatRegime regime = new EreportingVatRegime();
        regime.setCode("RN-" + UUID.randomUUID());
        regime.setPinnedSchemaVersion("1.0");
        regime.setPeriodicity(EreportingPeriodicityEnum.MONTHLY);
        em.persist(regime);
        EreportingSetting setting = new EreportingSetting();
        setting.setVatRegime(regime);
        setting.setOutputPath(output.toString());
        setting.setEnabled(true);
        setting.setGenerationScript(script);
        // The setting is saved as this seller's override. A null script leaves the XML marshalling
        // in use, as the first test shows.
        settingService.saveSellerOverride(seller, setting);
        return seller;
    }

    private static BillingAccount billingAccount(EntityManager em, boolean company) {
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCode("BA-" + UUID.randomUUID());
        // Generation leaves company accounts out of this flux, as the first test's excluded
        // 1000.00 line shows.
        billingAccount.setIsCompany(company);
        em.persist(billingAccount);
        return billingAccount;
    }

    private static Invoice invoice(EntityManager em) {
        Invoice invoice = new Invoice();
        invoice.setStatus(InvoiceStatusEnum.VALIDATED);
        em.persist(invoice);
        return invoice;
    }

    private static void line(EntityManager em, Seller seller, BillingAccount billingAccount, Invoice invoice, LocalDate day, String rate,
            String amountWithoutTax, String amountTax) {
        InvoiceLine line = new InvoiceLine();
        line.setSeller(seller);
        line.setBillingAccount(billingAccount);
        line.setInvoice(invoice);
        // The value date is set at 10:00 local time so the line falls on the intended calendar day
        // in the system zone.
        line.setValueDate(Date.from(day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()));
        line.setTaxRate(new BigDecimal(rate));
        line.setAmountWithoutTax(new BigDecimal(amountWithoutTax));
        line.setAmountTax(new BigDecimal(amountTax));
        em.persist(line);
    }
}
