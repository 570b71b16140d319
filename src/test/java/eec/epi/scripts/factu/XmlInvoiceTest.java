/*
 * Container tests for the invoice XML that the platform produces once xmlScript has made
 * EECXmlInvoiceCreatorScript the XML script of the COM invoice type. Three tests build an invoice
 * with FactuData in one transaction, call produceInvoiceXml in another and parse the returned
 * file. The first test checks how the number, dates, amounts and consumption history are written,
 * and two others only check that the root element is still "invoice" for lines without a period
 * and for a solar offer. The last test runs an InvoicingJob on a full automatic billing run and
 * expects a file named after the invoice number. showDetail and estimatedConso seed the provider's
 * display settings and a meter reading.
 */
package eec.epi.scripts.factu;

import static eec.epi.scripts.factu.FactuData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;

import java.math.BigDecimal;

import org.cyberix.model.billing.BillingProcessTypesEnum;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceConfiguration;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.conso.HistoConso;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.crm.Provider;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The invoice XML, written by the invoice type's XML script (EECXmlInvoiceCreatorScript) when the platform produces it. */
class XmlInvoiceTest extends ContainerTest {

    @Inject
    private InvoiceService invoiceService;

    @Inject
    private JobExecutionService jobExecutionService;

    @Inject
    private JobExecutionResultService jobExecutionResultService;

    @Test
    void invoiceXmlIsWrittenByTheTypeScript() throws Exception {
        Long id = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            xmlScript(d);
            showDetail(d);
            // The assertions expect the number 000004217 to be written as "4217" and the 1234.5
            // total as "1.235", that is 1235 with a point as the thousands separator. The unit
            // price 12.345 is expected as "12,35": two decimals with a comma.
            Invoice invoice = d.invoice(date(2025, 2, 28), "1234.5");
            InvoiceLine line = d.line(invoice, "AR_BT_BASE_EA", "100", "12.345", date(2025, 1, 31), date(2025, 2, 27));
            invoice.setInvoiceNumber("000004217");
            EDR edr = new EDR();
            // The EDR's origin record holds the Conso id as text, which ties the rated transaction
            // to the estimated reading. The assertion expects dateParam1, set to 2025-02-27, to be
            // written as 28/02/2025.
            edr.setOriginRecord(String.valueOf(estimatedConso(d).getId()));
            edr.setParameter4("1600");
            edr.setParameter5("1500");
            edr.setParameter6("CPT-" + d.suffix);
            edr.setDateParam1(date(2025, 2, 27));
            edr.setDateParam2(date(2025, 1, 31));
            edr.setQuantity(new BigDecimal("100"));
            d.em.persist(edr);
            RatedTransaction ratedTransaction = new RatedTransaction();
            ratedTransaction.setCode("RT-" + d.suffix);
            ratedTransaction.setInvoiceLine(line);
            ratedTransaction.setEdr(edr);
            ratedTransaction.setQuantity(new BigDecimal("100"));
            d.em.persist(ratedTransaction);
            line.getRatedTransactions().add(ratedTransaction);
            d.em.persist(new HistoConso(d.subscription, date(2025, 1, 1), date(2025, 1, 31), "ENERGIE_ACTIVE_BASE", new BigDecimal("310"), true));
            d.em.persist(new HistoConso(d.subscription, date(2024, 1, 31), date(2024, 2, 27), "ENERGIE_ACTIVE_BASE", new BigDecimal("200"), true));
            // With this entry and the February 2024 one, the yearly evolution is (300 - 200) / 200
            // × 100 = 50.
            d.em.persist(new HistoConso(d.subscription, date(2025, 1, 31), date(2025, 2, 27), "ENERGIE_ACTIVE_BASE", new BigDecimal("300"), true));
            return invoice.getId();
        });

        // produceInvoiceXml returns the written file, which is parsed as DOM and also read as raw
        // text below.
        File xml = inTransaction(() -> invoiceService.produceInvoiceXml(invoiceService.findById(id)));

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        Element invoice = document.getDocumentElement();
        assertEquals("invoice", invoice.getTagName());
        assertEquals("4217", invoice.getAttribute("number"));
        assertEquals("31/01/2025", invoice.getAttribute("invoiceDateBegin"));
        assertEquals("1.235", text(invoice, "amount", "amountWithTax"));
        Element line = (Element) invoice.getElementsByTagName("line").item(0);
        assertEquals("AR_BT_BASE_EA", line.getAttribute("code"));
        assertEquals("12,35", text(line, "unitPrice"));
        Element edr = (Element) line.getElementsByTagName("edr").item(0);
        assertEquals("1600", text(edr, "parameter4"));
        assertEquals("28/02/2025", edr.getAttribute("dateParam1"));
        String consos = Files.readString(xml.toPath());
        // The January 2025 history entry is expected with the date written as "_01/2025".
        assertTrue(consos.contains("<conso date=\"_01/2025\" type=\"ENERGIE_ACTIVE_BASE\">"), consos);
        // February 2025 against February 2024: 300 against 200 kWh.
        assertEquals("50", text(invoice, "infoConso", "evolutionConsomationDepuisAnneeDerniere"));
    }

    @Test
    void anInvoiceWhoseLinesHaveNoPeriodGetsItsXml() throws Exception {
        Long id = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            xmlScript(d);
            showDetail(d);
            Invoice invoice = d.invoice(date(2025, 2, 28), "5000");
            // The line has no period start or end, which the XML script must tolerate.
            d.line(invoice, "AR_BT_FRAIS_MES", "1", "5000", null, null);
            return invoice.getId();
        });

        File xml = inTransaction(() -> invoiceService.produceInvoiceXml(invoiceService.findById(id)));

        assertEquals("invoice", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getTagName());
    }

    @Test
    void aSolarInvoiceOfASubscriptionWithoutReadingGetsItsXml() throws Exception {
        Long id = inTransaction(() -> {
            // The solar offer gets no Pds, reading or Conso at all.
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_SOLAIRE", "BT");
            xmlScript(d);
            showDetail(d);
            Invoice invoice = d.invoice(date(2025, 2, 28), "5000");
            d.line(invoice, "AR_BT_FRAIS_MES", "1", "5000", null, null);
            return invoice.getId();
        });

        File xml = inTransaction(() -> invoiceService.produceInvoiceXml(invoiceService.findById(id)));

        assertEquals("invoice", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement().getTagName());
    }

    @Test
    void invoicingAFullAutomaticRunWritesTheXmlOfItsInvoicesUnderTheirNumber() throws Exception {
        // A one-element array lets the lambda hand the persisted job back, since locals captured
        // by a lambda cannot be reassigned.
        JobInstance[] job = new JobInstance[1];
        Long runId = inTransaction(() -> {
            FactuData d = new FactuData(invoiceService.getEntityManager(), "OFFRE_BT_UD", "BT");
            xmlScript(d);
            // The run is put at INVOICE_LINES_CREATED, fully automatic, with its validation script
            // skipped. The line created without an invoice and left OPEN is the work the job has
            // to invoice.
            d.billingRun.setStatus(BillingRunStatusEnum.INVOICE_LINES_CREATED);
            d.billingRun.setProcessType(BillingProcessTypesEnum.FULL_AUTOMATIC);
            d.billingRun.setSkipValidationScript(true);
            d.line(null, "AR_BT_BASE_EA", "100", "12.345", date(2025, 1, 31), date(2025, 2, 27)).setStatus(InvoiceLineStatusEnum.OPEN);
            job[0] = new JobInstance();
            job[0].setCode("INVOICING-" + d.suffix);
            job[0].setJobTemplate("InvoicingJob");
            d.em.persist(job[0]);
            return d.billingRun.getId();
        });

        Long resultId = jobExecutionService.executeJob(job[0], Map.of("billingRunId", runId), JobLauncherEnum.API);
        JobExecutionResultImpl result = jobExecutionResultService.findById(resultId);
        // The job runs asynchronously, so the result is polled every 100 ms up to 600 times, about
        // 60 seconds, while it is still RUNNING.
        for (int i = 0; i < 600 && result.getStatus() == JobExecutionResultStatusEnum.RUNNING; i++) {
            Thread.sleep(100);
            result = jobExecutionResultService.findById(resultId);
        }

        assertEquals(0, result.getNbItemsProcessedWithError(), String.valueOf(result.getErrors()));
        // Takes the invoice number of the first invoice of the run; the file is expected at
        // providers.rootDir/default/invoices/xml/<number>.xml.
        String number = (String) sql("select invoice_number from billing_invoice where billing_run_id = ?", runId).get(0).get("invoice_number");
        Path xml = Path.of(System.getProperty("providers.rootDir"), "default", "invoices", "xml", number + ".xml");
        assertTrue(Files.exists(xml), xml.toString());
    }

    /** The COM type's XML script is EECXmlInvoiceCreatorScript (set once). */
    private static void xmlScript(FactuData d) {
        // The script is attached only when the type has none; the script instance code is the
        // fully qualified class name.
        InvoiceType type = d.invoiceType("COM");
        if (type.getInvoiceXmlScript() == null) {
            ScriptInstance script = new ScriptInstance();
            script.setCode(EECXmlInvoiceCreatorScript.class.getName());
            d.em.persist(script);
            type.setInvoiceXmlScript(script);
        }
    }

    /** An estimated consumption read on a two-wire meter of the delivery point. */
    private static Conso estimatedConso(FactuData d) {
        // Builds the chain Pds, reading, measure, consumption: a two-wire meter read on
        // 2025-02-27, with an estimated quantity of 100.
        Pds pds = new Pds();
        pds.setIdPds("PDS-" + d.suffix);
        pds.setInfoAdresse("3 rue des Lilas");
        d.em.persist(pds);
        Compteur compteur = new Compteur();
        compteur.setNumCompteur("CPT-" + d.suffix);
        compteur.setNbFils(2);
        d.em.persist(compteur);
        Releve releve = new Releve();
        releve.setPds(pds);
        releve.setCompteur(compteur);
        releve.setDateReleve(date(2025, 2, 27));
        d.em.persist(releve);
        Mesure mesure = new Mesure();
        mesure.setReleve(releve);
        d.em.persist(mesure);
        Conso conso = new Conso();
        conso.setCurrentMesure(mesure);
        conso.setEstime(true);
        conso.setQuantite(new BigDecimal("100"));
        d.em.persist(conso);
        return conso;
    }

    /** The provider shows offers and the detail of consumption. */
    private static void showDetail(FactuData d) {
        Provider provider = d.byCode(Provider.class, "default");
        // The invoice configuration that shows the detail and the offers is created only when the
        // "default" provider has no id yet.
        if (provider.getId() == null) {
            InvoiceConfiguration configuration = new InvoiceConfiguration();
            configuration.setDisplayDetail(true);
            configuration.setDisplayOffers(true);
            d.em.persist(configuration);
            provider.setInvoiceConfiguration(configuration);
            d.em.persist(provider);
        }
    }

    private static String text(Element parent, String... path) {
        Element element = parent;
        for (String name : path) {
            // getElementsByTagName searches all descendants, not only children, and the first
            // match is kept; a missing name leaves null, and the next step then throws
            // NullPointerException.
            element = (Element) element.getElementsByTagName(name).item(0);
        }
        return element.getTextContent();
    }
}
