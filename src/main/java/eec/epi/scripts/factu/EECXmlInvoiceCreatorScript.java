/*
 * Builds an invoice's XML. createDocument turns the invoice into an InvoiceDto, serialises it with
 * XStream using custom number and date formats, and parses the text back into a DOM Document.
 * createFile writes a Document to a storage path with two-space indentation, and
 * createDocumentAndFile chains the two. Before serialising, createDocument may assign an invoice
 * number so that it appears in the output. Both steps wrap their failures in BusinessException,
 * with the invoice id and number in the message.
 */
package eec.epi.scripts.factu;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BigDecimalConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import eec.epi.scripts.factu.dto.CategoryDto;
import eec.epi.scripts.factu.dto.ConsomationDto;
import eec.epi.scripts.factu.dto.EDRDto;
import eec.epi.scripts.factu.dto.HistoriqueConsomationDto;
import eec.epi.scripts.factu.dto.InfoConsoDto;
import eec.epi.scripts.factu.dto.InvoiceArticleLineDto;
import eec.epi.scripts.factu.dto.InvoiceDto;
import eec.epi.scripts.factu.dto.TaxDto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.storage.StorageFactory;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.XmlFacturationService;
import org.cyberix.service.billing.impl.IXmlInvoiceCreatorScript;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.InvoiceTypeService;
import org.cyberix.service.billing.impl.PaymentTermService;
import org.cyberix.service.billing.impl.ServiceSingleton;
import org.cyberix.service.script.Script;
import org.cyberix.util.ApplicationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@Stateless
public class EECXmlInvoiceCreatorScript extends Script implements IXmlInvoiceCreatorScript {

    @Inject
    @ApplicationProvider
    protected Provider appProvider;

    @Inject
    protected InvoiceService invoiceService;

    @Inject
    protected InvoiceTypeService invoiceTypeService;

    @Inject
    protected ServiceSingleton serviceSingleton;

    @Inject
    protected PaymentTermService paymentTermService;

    @Inject
    private XmlFacturationService xmlFactServ;

    /**
     * One factory per script instance; createFile asks it for a new Transformer on each call.
     */
    protected TransformerFactory transfac = TransformerFactory.newInstance();

    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Builds the DOM first and then writes it; a failure in either step surfaces as
     * BusinessException.
     */
    public File createDocumentAndFile(Invoice invoice, boolean isVirtual, String fullXmlFilePath,
            boolean rtBillingProcess) throws BusinessException {
        Document doc = createDocument(invoice, isVirtual, rtBillingProcess);
        return createFile(doc, invoice, fullXmlFilePath);
    }

    public Document createDocument(Invoice invoice, boolean isVirtual, boolean rtBillingProcess) throws BusinessException {

        // Makes sure the invoice is managed before its type, billing run and lines are read below.
        invoice = invoiceService.retrieveIfNotManaged(invoice);
        // An invoice is an adjustment when its type code appears in the adjustment code list.
        boolean isInvoiceAdjustment = invoiceTypeService.getListAdjustementCode()
                .contains(invoice.getInvoiceType().getCode());
        BillingRun billingRun = invoice.getBillingRun();

        // A number is assigned only for a non-adjustment invoice whose billing run exists and is
        // VALIDATED and which has no number yet. This runs outside the try, so its exceptions are
        // not re-wrapped by the catch below.
        if (!isInvoiceAdjustment && billingRun != null && BillingRunStatusEnum.VALIDATED.equals(billingRun.getStatus())
                && (invoice.getInvoiceNumber() == null)) {
            invoice = serviceSingleton.assignInvoiceNumber(invoice);
        }

        try {
            XStream xstream = new XStream(new StaxDriver());
            // Objects reached more than once are written out in full each time, with no XStream
            // reference paths.
            xstream.setMode(XStream.NO_REFERENCES);
            xstream.autodetectAnnotations(true);
            // Suppresses the class attribute that XStream would otherwise add to elements.
            xstream.aliasSystemAttribute(null, "class");
            // Timestamps are written as day/month/year, with the time of day dropped.
            xstream.registerConverter(new SqlTimestampConverter() {

                @Override
                public String toString(Object obj) {
                    Timestamp timestamp = ((Timestamp) obj);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    return formatter.format(timestamp);
                }
            });
            xstream.registerConverter(new DateConverter() {
                @Override
                public String toString(Object obj) {
                    Date date = ((Date) obj);
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    return formatter.format(date);
                }
            });

            // Integers use German grouping, so 1234567 is written "1.234.567".
            xstream.registerConverter(new IntConverter() {
                @Override
                public String toString(Object obj) {
                    NumberFormat nf = NumberFormat.getInstance(java.util.Locale.GERMANY);
                    return nf.format(obj);
                }
            });

            // Default for every BigDecimal field: rounded half-up to a whole number with German
            // grouping, so 1234.5 becomes "1.235"; null becomes "0".
            xstream.registerConverter(new BigDecimalConverter() {
                public String toString(Object obj) {
                    if (obj == null) {
                        return "0";
                    }

                    NumberFormat nf = NumberFormat.getInstance(java.util.Locale.GERMANY);
                    nf.setRoundingMode(RoundingMode.HALF_UP);
                    nf.setMaximumFractionDigits(0);
                    nf.setMinimumFractionDigits(0);

                    return nf.format(obj);

                }
            });

            // Two fixed decimals with a comma and German grouping: 1234.5 becomes "1.234,50" and
            // 2.345 becomes "2,35". It applies only to the fields registered below.
            BigDecimalConverter decimalWithSeparator = new BigDecimalConverter() {
                public String toString(Object obj) {
                    if (obj == null) {
                        return "0";
                    }

                    NumberFormat nf = NumberFormat.getInstance(java.util.Locale.GERMANY);
                    nf.setRoundingMode(RoundingMode.HALF_UP);
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);

                    return nf.format(obj);
                }
            };

            // Two fixed decimals using the JVM default locale's marks, after which only the
            // ordinary space character is removed from the text.
            BigDecimalConverter decimal = new BigDecimalConverter() {
                public String toString(Object obj) {
                    if (obj == null) {
                        return "0";
                    }

                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setRoundingMode(RoundingMode.HALF_UP);
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);

                    return nf.format(obj).replace(" ", "");
                }
            };

            // Full month name in the JVM default locale; null becomes an empty string rather than
            // "0".
            DateConverter dateWithMonth = new DateConverter() {
                @Override
                public String toString(Object obj) {
                    if (obj == null) {
                        return "";
                    }
                    Date date = (Date) obj;
                    SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
                    return formatter.format(date);
                }
            };

            // Local converters override the global ones only for the named field of the named
            // class; every other field keeps the global formats above.
            xstream.registerLocalConverter(InvoiceDto.class, "dueDate", dateWithMonth);
            xstream.registerLocalConverter(InvoiceDto.class, "statusDate", dateWithMonth);
            xstream.registerLocalConverter(TaxDto.class, "percent", decimalWithSeparator);

            xstream.registerLocalConverter(InvoiceArticleLineDto.class, "unitPrice", decimalWithSeparator);
            xstream.registerLocalConverter(InvoiceArticleLineDto.class, "taxPercent", decimalWithSeparator);
            xstream.registerLocalConverter(InvoiceArticleLineDto.class, "quantity", decimalWithSeparator);
            xstream.registerLocalConverter(CategoryDto.class, "cosinusPhi", decimalWithSeparator);
            xstream.registerLocalConverter(EDRDto.class, "decimalParam3", decimalWithSeparator);

            xstream.registerLocalConverter(ConsomationDto.class, "coefficientLecture", decimalWithSeparator);

            // The history quantity is the only field that uses the default-locale decimal format.
            xstream.registerLocalConverter(HistoriqueConsomationDto.class, "quantite", decimal);

            xstream.registerLocalConverter(InfoConsoDto.class, "consomationMoyenneJournaliere",
                    decimalWithSeparator);
            xstream.registerLocalConverter(InfoConsoDto.class,
                    "consomationMoyenneJournaliereGlobale", decimalWithSeparator);

            // The DTO is built from the invoice and the provider's invoice configuration; enabled
            // payment terms and linked advance invoices of type "ADV" are added before
            // serialising.
            InvoiceDto inv = new InvoiceDto(invoice, appProvider.getInvoiceConfigurationOrDefault(), xmlFactServ);
            inv.setPaymentTerms(paymentTermService.findAllEnabledPaymentTerm());
            inv.getAmount().setAdvances(invoiceService.findLinkedInvoicesByIdAndType(invoice.getId(), "ADV"));
            String xmlString = xstream.toXML(inv);

            // The XML text is parsed back into a Document so createFile and other callers can work
            // on a DOM.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations so no external entity can be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references are kept as references rather than replaced by their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlString));
            return builder.parse(is);
        } catch (Exception e) {
            throw new BusinessException("Erreur lors de la création de la facture id = " + invoice.getId() + " numéro = "
                    + invoice.getInvoiceNumberOrTemporaryNumber(), e);
        }
    }

    /**
     * The returned File only names the path; the bytes are written through the stream that
     * StorageFactory opens for that path.
     */
    public File createFile(Document doc, Invoice invoice, String fullXmlFilePath) throws BusinessException {

        try {

            // Initialisation du transformer.
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // Apache-specific output property that sets the indentation to two spaces.
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // Création de la source DOM.
            DOMSource source = new DOMSource(doc);

            File xmlFile = new File(fullXmlFilePath);
            OutputStream outStream = StorageFactory.getOutputStream(fullXmlFilePath);
            // Création du fichier de sortie.
            StreamResult result = new StreamResult(outStream);

            // Transformation.
            try {
                trans.transform(source, result);
            } catch (TransformerException e) {
                // On a transform failure the stream is closed first, and a close error is attached
                // as suppressed. The TransformerException is then rethrown to the outer catch,
                // which wraps it.
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            log.info("Fichier XML '{}' généré pour la facture {}", fullXmlFilePath, invoice.getInvoiceNumberOrTemporaryNumber());

            // A failure to close is logged and reported as an error, since the file may be incomplete.
            try {
                assert outStream != null;
                // The transform has already written everything, so a close failure is reported as
                // an error rather than ignored.
                outStream.close();
            } catch (IOException e) {
                log.error("Erreur de transformation XML : {}", e.getMessage());
                throw new BusinessException("Erreur lors de la création de la facture id = " + invoice.getId() + " numéro = "
                        + invoice.getInvoiceNumberOrTemporaryNumber(), e);
            }

            return xmlFile;

        } catch (TransformerException e) {
            throw new BusinessException("Erreur lors de la création de la facture id = " + invoice.getId() + " numéro = "
                    + invoice.getInvoiceNumberOrTemporaryNumber(), e);
        }
    }
}
