/*
 * Root content of an e-reporting file: the header, then the transactions report, in the order
 * propOrder fixes. The class has no root element annotation, so a document is produced by passing
 * it to ObjectFactory.createReport, which names it Report.
 */
package org.cyberix.model.jaxb.ereporting;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/** Root of an e-reporting file (type ReportType of ereporting.xsd): its header and its transactions. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportType", propOrder = { "reportDocument", "transactionsReport" })
public class ReportType {

    // required is not enforced when marshalling: a null header is left out rather than rejected.
    @XmlElement(name = "ReportDocument", required = true)
    protected ReportDocumentType reportDocument;

    @XmlElement(name = "TransactionsReport", required = true)
    protected TransactionsReportType transactionsReport;

    public void setReportDocument(ReportDocumentType value) {
        this.reportDocument = value;
    }

    public void setTransactionsReport(TransactionsReportType value) {
        this.transactionsReport = value;
    }
}
