package org.cyberix.service.ereporting;

import javax.ejb.Stateless;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.jaxb.ereporting.ObjectFactory;
import org.cyberix.model.jaxb.ereporting.ReportDocumentType;
import org.cyberix.model.jaxb.ereporting.ReportType;
import org.cyberix.model.jaxb.ereporting.TransactionsReportType;
import org.cyberix.model.shared.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Marshalling service for E-reporting XML/XSD generation with schema validation.
 * Converts EreportingDocument aggregations into Transactions element entries and
 * validates the generated XML against the DGFiP E-reporting XSD schema.
 *
 * <p>Uses JAXB to marshal the XML.
 * Each TransactionsBucket becomes one Transactions element with TaxSubtotal per RateBucket.
 * </p>
 */
@Stateless
public class EreportingMarshallingService {

    private static final Logger log = LoggerFactory.getLogger(EreportingMarshallingService.class);
    private static final String SIREN = "0002";  // ISO ICD code for SIREN

    /**
     * Serialize and validate the given document against the DGFiP E-reporting XSD schema.
     *
     * @param document the aggregated e-reporting document
     * @param pinnedSchemaVersion the XSD version pinned at validation time
     * @return XML bytes
     * @throws ValidationException if validation fails or XSD cannot be loaded
     */
    public byte[] marshalAndValidate(EreportingDocument document, String pinnedSchemaVersion)
            throws ValidationException {

        // Only the presence of the version is checked. The schema file loaded below comes from a
        // fixed classpath path.
        if (pinnedSchemaVersion == null || pinnedSchemaVersion.trim().isEmpty()) {
            throw new ValidationException(
                    "The DGFiP schema version to validate against could not be determined; generation failed.",
                    "ereportingPeriod.generation.schemaVersionUnpinned");
        }

        log.debug("Marshalling e-reporting document for seller={}, pinned schema version={}", 
                document.getSeller() != null ? document.getSeller().getCode() : null, 
                pinnedSchemaVersion);

        // Marshal ReportType (root element) to XML bytes
        ReportType report = mapToReport(document);
        
        // Mapping runs before this try block, so a ValidationException from resolveSiren reaches
        // the caller as thrown, without being rewritten by the catches below.
        try {
            // Create JAXB marshaller with ObjectFactory
            JAXBContext jaxbContext = JAXBContext.newInstance(ObjectFactory.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            
            // Load and configure XSD schema for validation
            String schemaPath = "/ereporting/flux103/ereporting.xsd";
            // The leading slash resolves the path from the classpath root, not from this class's
            // package.
            URL schemaUrl = getClass().getResource(schemaPath);
            if (schemaUrl == null) {
                log.error("Real ereporting.xsd not found on classpath: {}", schemaPath);
                throw new ValidationException(
                        "XSD schema resource not found; generation failed.",
                        "ereportingPeriod.generation.xsdValidationFailed");
            }
            
            // This string is the standard W3C XML Schema namespace, the same value as
            // XMLConstants.W3C_XML_SCHEMA_NS_URI.
            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = schemaFactory.newSchema(new StreamSource(schemaUrl.toExternalForm()));
            // With a schema set, marshal validates while writing. Invalid content fails as a
            // MarshalException, which is a JAXBException and is handled by the first catch.
            marshaller.setSchema(schema);
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            
            // Wrap ReportType in JAXBElement with correct QName
            ObjectFactory objectFactory = new ObjectFactory();
            // The wrapper supplies the root element name, so ReportType can be marshalled as the
            // document root.
            JAXBElement<ReportType> reportElement = objectFactory.createReport(report);
            marshaller.marshal(reportElement, outputStream);
            
            // Bytes are returned only after a complete, schema-valid marshal. They use the
            // marshaller's default encoding, UTF-8.
            byte[] result = outputStream.toByteArray();
            log.debug("Successfully marshalled e-reporting document, size={} bytes", result.length);
            return result;
            
        } catch (JAXBException e) {
            // Every JAXBException ends up here, including context or marshaller creation failures,
            // and all of them are reported with the same schema-validation message.
            log.error("XSD validation failed during marshalling: {}", e.getMessage(), e);
            throw new ValidationException(
                    "Generated file failed DGFiP schema validation; period set to error.",
                    "ereportingPeriod.generation.xsdValidationFailed");
            
        } catch (SAXException e) {
            // A SAXException can come only from newSchema, meaning the XSD itself could not be
            // parsed.
            log.error("Failed to load XSD schema: {}", e.getMessage(), e);
            throw new ValidationException(
                    "XSD schema could not be loaded; generation failed.",
                    "ereportingPeriod.generation.xsdValidationFailed");
        }
    }

    /**
     * Map EreportingDocument to ReportType (XML root element).
     *
     * @param document the source document
     * @return populated ReportType instance
     */
    private ReportType mapToReport(EreportingDocument document) {
        ObjectFactory factory = new ObjectFactory();
        ReportType report = factory.createReportType();
        
        // Map header to ReportDocument
        ReportDocumentType reportDocument = buildReportDocument(document, factory);
        report.setReportDocument(reportDocument);
        
        // Map to TransactionsReport
        TransactionsReportType transactionsReport = buildTransactionsReport(document, factory);
        report.setTransactionsReport(transactionsReport);
        
        return report;
    }

    /**
     * Build ReportDocument element for the XML root.
     *
     * @param document source document
     * @param factory JAXB object factory
     * @return ReportDocumentType instance
     */
    private ReportDocumentType buildReportDocument(EreportingDocument document, ObjectFactory factory) {
        ReportDocumentType reportDoc = factory.createReportDocumentType();
        
        Seller seller = document.getSeller();
        // This throws when the seller has no SIREN, which stops generation before any XML is
        // written.
        String siren = resolveSiren(seller);
        
        // Build transmission ID: SIREN + "-" + FluxCode ("10.3") + "-" + DateStart (yyyyMMdd) + "-" + DateEnd (yyyyMMdd)
        String transmissionId = buildTransmissionId(siren, document.getPeriodStart(), document.getPeriodEnd());
        // The end date is the last day of the period (the day before its exclusive end), in the same
        // yyyyMMdd form as ReportPeriod, so the ID and the period always agree.
        reportDoc.setId(transmissionId);
        
        // Set IssueDateTime with proper format object
        ReportDocumentType.IssueDateTime issueDateTime = factory.createReportDocumentTypeIssueDateTime();
        // The timestamp is 14 digits in the JVM default time zone, with no zone marker.
        issueDateTime.setDateTimeString(formatTimestamp(new Date()));
        reportDoc.setIssueDateTime(issueDateTime);
        reportDoc.setTypeCode("IN");
        
        // Sender and Issuer are nested structures
        ReportDocumentType.Sender sender = buildSender(factory, siren, seller.getDescription(), "SE");
        // Sender and Issuer carry the same SIREN, name and role, so both identify the seller.
        reportDoc.setSender(sender);
        
        ReportDocumentType.Issuer issuer = buildIssuer(factory, siren, seller.getDescription(), "SE");
        reportDoc.setIssuer(issuer);
        
        return reportDoc;
    }

    /**
     * Build Sender nested structure for ReportDocument.
     *
     * @param factory JAXB object factory
     * @param siren sender SIREN
     * @param name sender name
     * @param roleCode role code (e.g., "SE" for Seller)
     * @return populated Sender object
     */
    private ReportDocumentType.Sender buildSender(
            ObjectFactory factory, String siren, String name, String roleCode) {
        ReportDocumentType.Sender sender = factory.createReportDocumentTypeSender();
        
        // Id with SIREN
        ReportDocumentType.Sender.Id id = factory.createReportDocumentTypeSenderId();
        id.setValue(siren);
        // Keep this literal equal to the SIREN constant used to pick the registration number.
        id.setSchemeId("0002"); // SIREN scheme ID
        sender.setId(id);
        
        // Set Name and RoleCode
        sender.setName(name);
        sender.setRoleCode(roleCode);
        
        return sender;
    }

    /**
     * Build Issuer nested structure for ReportDocument.
     *
     * @param factory JAXB object factory
     * @param siren issuer SIREN
     * @param name issuer name
     * @param roleCode role code (e.g., "SE" for Seller)
     * @return populated Issuer object
     */
    private ReportDocumentType.Issuer buildIssuer(
            ObjectFactory factory, String siren, String name, String roleCode) {
        ReportDocumentType.Issuer issuer = factory.createReportDocumentTypeIssuer();
        
        // Id with SIREN
        ReportDocumentType.Issuer.Id id = factory.createReportDocumentTypeIssuerId();
        id.setValue(siren);
        id.setSchemeId("0002"); // SIREN scheme ID
        issuer.setId(id);
        
        // Set Name and RoleCode
        issuer.setName(name);
        issuer.setRoleCode(roleCode);
        
        return issuer;
    }

    /**
     * Build TransactionsReport element with ReportPeriod and Transactions array.
     *
     * @param document source document
     * @param factory JAXB object factory
     * @return populated TransactionsReportType
     */
    private TransactionsReportType buildTransactionsReport(EreportingDocument document, ObjectFactory factory) {
        TransactionsReportType transactionsReport = factory.createTransactionsReportType();
        
        // Set Transactions Report Period
        TransactionsReportType.ReportPeriod reportPeriod = factory.createTransactionsReportTypeReportPeriod();
        // An empty bucket list still produces a ReportPeriod, just with no Transactions.
        reportPeriod.setStartDate(DateUtils.formatDateWithPattern(document.getPeriodStart(), "yyyyMMdd"));
        reportPeriod.setEndDate(DateUtils.formatDateWithPattern(DateUtils.addDaysToDate(document.getPeriodEnd(), -1), "yyyyMMdd"));
        transactionsReport.setReportPeriod(reportPeriod);
        
        // Map each TransactionsBucket to one Transactions element
        for (TransactionsBucket txBucket : document.getBuckets()) {
            // Transactions appear in the iteration order of document.getBuckets().
            TransactionsReportType.Transactions transactions = buildTransactions(txBucket, factory);
            transactionsReport.getTransactions().add(transactions);
        }
        
        log.debug("Mapped {} transaction buckets to {} Transactions elements",
                document.getBuckets().size(), transactionsReport.getTransactions().size());
        
        return transactionsReport;
    }

    /**
     * Build a single Transactions element mapping one TransactionsBucket.
     *
     * @param txBucket the transaction bucket
     * @param factory JAXB object factory
     * @return populated Transactions element
     */
    private TransactionsReportType.Transactions buildTransactions(
            TransactionsBucket txBucket, ObjectFactory factory) {
        TransactionsReportType.Transactions transactions = factory.createTransactionsReportTypeTransactions();
        
        // Set date (day of this bucket)
        transactions.setDate(DateUtils.formatDateWithPattern(txBucket.getDay(), "yyyyMMdd"));
        
        // Set currency (EUR as default)
        transactions.setTransactionsCurrency("EUR");
        
        // Check if any rate bucket has debit option
        boolean hasDebitOption = txBucket.getRateBuckets().stream()
                .anyMatch(RateBucket::isDebitOption);
        // When no rate bucket has the debit option, the due-date type code stays unset and the
        // element is left out.
        if (hasDebitOption) {
            transactions.setTaxDueDateTypeCode("3"); // 3 = DebitOption
        }
        
        // Set category code
        transactions.setCategoryCode(txBucket.getCategoryCode().name());
        
        // Aggregate amounts across all rate buckets
        BigDecimal totalHT = BigDecimal.ZERO;
        // With no rate buckets, the totals stay zero, the count is 0, and no TaxSubtotal is
        // written.
        BigDecimal totalVAT = BigDecimal.ZERO;
        BigInteger totalCount = BigInteger.ZERO;
        
        for (RateBucket rateBucket : txBucket.getRateBuckets()) {
            // BigDecimal.add keeps the larger scale, so 100.00 plus 5.5 gives 105.50. A null
            // amount fails with a NullPointerException.
            totalHT = totalHT.add(rateBucket.getAmountHT());
            totalVAT = totalVAT.add(rateBucket.getAmountVAT());
            // Each count is widened to BigInteger before it is added, so the sum cannot overflow a
            // primitive.
            totalCount = totalCount.add(BigInteger.valueOf(rateBucket.getTransactionCount()));
        }
        
        // Both loops read the same rate buckets, so these header totals always equal the sums of
        // the TaxSubtotal values.
        transactions.setTaxExclusiveAmount(totalHT);
        transactions.setTaxTotal(totalVAT);
        transactions.setTransactionsCount(totalCount);
        
        // Map each RateBucket as one TaxSubtotal element
        for (RateBucket rateBucket : txBucket.getRateBuckets()) {
            TransactionsReportType.Transactions.TaxSubtotal taxSubtotal = 
                    factory.createTransactionsReportTypeTransactionsTaxSubtotal();
            // The rate is passed through with no scaling or rounding.
            taxSubtotal.setTaxPercent(rateBucket.getVatRate());
            taxSubtotal.setTaxableAmount(rateBucket.getAmountHT());
            taxSubtotal.setTaxTotal(rateBucket.getAmountVAT());
            transactions.getTaxSubtotal().add(taxSubtotal);
        }
        
        return transactions;
    }

    /**
     * Resolve SIREN from seller registration numbers (ISO ICD code 0002).
     * If SIREN is not found, throw ValidationException.
     *
     * @param seller the seller
     * @return SIREN value
     * @throws ValidationException if SIREN not found
     */
    private String resolveSiren(Seller seller) throws ValidationException {
        // Entries without an ISO ICD are skipped, codes are compared case-insensitively, and when
        // several match, the first in iteration order wins.
        Optional<String> siren = seller.getRegistrationNumbers().stream()
                .filter(rn -> rn.getIsoIcd() != null && SIREN.equalsIgnoreCase(rn.getIsoIcd().getCode()))
                .map(RegistrationNumber::getRegistrationNo)
                .findFirst();
        
        if (!siren.isPresent()) {
            log.error("SIREN (ISO ICD {}) registration number not found for seller={}", SIREN, seller.getCode());
            throw new ValidationException(
                    "SIREN registration number not found for seller; generation failed.",
                    "ereportingPeriod.generation.sirenNotFound");
        }
        
        return siren.get();
    }

    /**
     * Build transmission ID in the format: {SIREN}-{FluxCode}-{DateStart}-{DateEnd}
     * where DateStart and DateEnd are in yyyyMMdd format.
     *
     * @param siren SIREN
     * @param periodStart period start date
     * @param periodEnd period end date (exclusive)
     * @return transmission ID string
     */
    private String buildTransmissionId(String siren, Date periodStart, Date periodEnd) {
        // Flux code for e-reporting transactions (10.3 = E-reporting Transactions flow)
        String fluxCode = "10.3";
        
        // Format dates as yyyyMMdd
        String startStr = DateUtils.formatDateWithPattern(periodStart, "yyyyMMdd");
        String endStr = DateUtils.formatDateWithPattern(DateUtils.addDaysToDate(periodEnd, -1), "yyyyMMdd");
        
        return siren + "-" + fluxCode + "-" + startStr + "-" + endStr;
    }

    /**
     * Format timestamp as yyyyMMddHHmmss.
     *
     * @param date date to format
     * @return formatted timestamp string
     */
    private String formatTimestamp(Date date) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }
}
