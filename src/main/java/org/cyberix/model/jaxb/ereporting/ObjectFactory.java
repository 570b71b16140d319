/*
 * JAXB reads this registry to build the e-reporting classes. It offers a no-argument factory
 * method for each type and nested type. createReport wraps a ReportType into the Report root
 * element. ReportType carries no XmlRootElement, so it cannot be marshalled as a document by
 * itself; it has to go through that wrapper.
 */
package org.cyberix.model.jaxb.ereporting;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

/** Factory of the e-reporting JAXB classes and of the root element Report. */
@XmlRegistry
public class ObjectFactory {

    /**
     * The empty namespace makes Report unqualified and matches the namespace "" declared on
     * createReport.
     */
    private static final QName REPORT_QNAME = new QName("", "Report");

    /**
     * Each factory method only calls the constructor; the fields of the new object stay null until
     * its setters are called.
     */
    public ReportType createReportType() {
        return new ReportType();
    }

    public ReportDocumentType createReportDocumentType() {
        return new ReportDocumentType();
    }

    public ReportDocumentType.IssueDateTime createReportDocumentTypeIssueDateTime() {
        return new ReportDocumentType.IssueDateTime();
    }

    public ReportDocumentType.Sender createReportDocumentTypeSender() {
        return new ReportDocumentType.Sender();
    }

    public ReportDocumentType.Sender.Id createReportDocumentTypeSenderId() {
        return new ReportDocumentType.Sender.Id();
    }

    public ReportDocumentType.Issuer createReportDocumentTypeIssuer() {
        return new ReportDocumentType.Issuer();
    }

    public ReportDocumentType.Issuer.Id createReportDocumentTypeIssuerId() {
        return new ReportDocumentType.Issuer.Id();
    }

    public TransactionsReportType createTransactionsReportType() {
        return new TransactionsReportType();
    }

    public TransactionsReportType.ReportPeriod createTransactionsReportTypeReportPeriod() {
        return new TransactionsReportType.ReportPeriod();
    }

    public TransactionsReportType.Transactions createTransactionsReportTypeTransactions() {
        return new TransactionsReportType.Transactions();
    }

    public TransactionsReportType.Transactions.TaxSubtotal createTransactionsReportTypeTransactionsTaxSubtotal() {
        return new TransactionsReportType.Transactions.TaxSubtotal();
    }

    /**
     * Marshal the returned element rather than the ReportType itself to get a document whose root
     * is named Report; the null scope makes it a global element.
     */
    @XmlElementDecl(namespace = "", name = "Report")
    public JAXBElement<ReportType> createReport(ReportType value) {
        return new JAXBElement<>(REPORT_QNAME, ReportType.class, null, value);
    }
}
