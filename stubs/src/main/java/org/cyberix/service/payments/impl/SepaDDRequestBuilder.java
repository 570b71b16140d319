/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The SEPA builder. A reject file is a payment status report (pain.002): OrgnlGrpInfAndSts/OrgnlMsgId
 * names the lot (its id), GrpSts RJCT rejects the whole lot file, and each TxInfAndSts with TxSts RJCT
 * rejects the request whose id is its OrgnlEndToEndId; StsRsnInf/Rsn/Cd gives the reason code.
 */
public class SepaDDRequestBuilder implements DDRequestBuilderInterface {

    @Override
    public DDRejectFileInfos processSDDRejectedFile(File file) throws BusinessException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new BusinessException("Cannot read reject file " + file.getName() + " : " + e.getMessage(), e);
        }
        Element group = first(document.getDocumentElement(), "OrgnlGrpInfAndSts");
        if (group == null || text(group, "OrgnlMsgId") == null) {
            throw new BusinessException("Reject file " + file.getName() + " names no original message");
        }
        DDRejectFileInfos infos = new DDRejectFileInfos();
        infos.setFileName(file.getName());
        try {
            infos.setDdRequestLotId(Long.valueOf(text(group, "OrgnlMsgId")));
        } catch (NumberFormatException e) {
            throw new BusinessException("Reject file " + file.getName() + " : original message " + text(group, "OrgnlMsgId") + " is no lot id");
        }
        if ("RJCT".equals(text(group, "GrpSts"))) {
            infos.setTheDDRequestFileWasRejected(true);
            infos.setReturnStatusCode(reason(group));
        }
        NodeList transactions = document.getElementsByTagNameNS("*", "TxInfAndSts");
        for (int i = 0; i < transactions.getLength(); i++) {
            Element transaction = (Element) transactions.item(i);
            if ("RJCT".equals(text(transaction, "TxSts"))) {
                infos.getRejectedItems().put(text(transaction, "OrgnlEndToEndId"), reason(transaction));
            }
        }
        return infos;
    }

    private static String reason(Element element) {
        Element reason = first(element, "StsRsnInf");
        return reason == null ? null : text(reason, "Cd");
    }

    private static Element first(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String name) {
        Element element = first(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }
}
