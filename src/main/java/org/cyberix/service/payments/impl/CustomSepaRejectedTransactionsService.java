package org.cyberix.service.payments.impl;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.admin.sepa.CustomDDRejectFileInfos;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.service.base.PersistenceService;

/**
 * Reads a SEPA reject file and checks each rejected request against its lot before the rejects are
 * applied.
 */
@Stateless
public class CustomSepaRejectedTransactionsService extends PersistenceService<DDRequestItem> {

    /**
     * A rejected request is kept (ok) when it belongs to the lot and its payment, or refund, has the
     * job's category (CREDIT for payments, DEBIT for refunds). It counts as a warning when it was
     * already rejected, and as an error otherwise; only the kept ones stay in the rejected items.
     *
     * @throws SepaBusinessException when the lot the file answers is unknown; it carries the infos,
     *                               every rejected request then counting as an error
     */
    public DDRejectFileInfos processRejectedFile(OperationCategoryEnum operationCategory, DDRequestBuilderInterface ddRequestBuilderInterface,
                                                 File file) throws SepaBusinessException {
        DDRejectFileInfos read = ddRequestBuilderInterface.processSDDRejectedFile(file);
        CustomDDRejectFileInfos infos = new CustomDDRejectFileInfos();
        infos.setFileName(read.getFileName());
        infos.setDdRequestLotId(read.getDdRequestLotId());
        infos.setTheDDRequestFileWasRejected(read.isTheDDRequestFileWasRejected());
        infos.setReturnStatusCode(read.getReturnStatusCode());

        DDRequestLOT lot = getEntityManager().find(DDRequestLOT.class, read.getDdRequestLotId());
        if (lot == null) {
            infos.setNbItemsKo(read.getRejectedItems().size());
            infos.setRejectedItems(new LinkedHashMap<>());
            throw new SepaBusinessException("Unknown DDRequestLOT " + read.getDdRequestLotId() + " in " + file.getName(), infos);
        }

        Map<String, String> applicable = new LinkedHashMap<>();
        for (Map.Entry<String, String> rejected : read.getRejectedItems().entrySet()) {
            DDRequestItem item = findItem(rejected.getKey());
            if (item == null || item.getDdRequestLOT() == null || !lot.getId().equals(item.getDdRequestLOT().getId())) {
                infos.setNbItemsKo(infos.getNbItemsKo() + 1);
                infos.getMessages().add(rejected.getKey() + " : not a request of lot " + lot.getId());
            } else if (item.getRejectedCause() != null) {
                infos.setNbItemsWarn(infos.getNbItemsWarn() + 1);
                infos.getMessages().add(rejected.getKey() + " : already rejected (" + item.getRejectedCause() + ")");
            } else if (item.getPayment() == null || item.getPayment().getTransactionCategory() != operationCategory) {
                infos.setNbItemsKo(infos.getNbItemsKo() + 1);
                infos.getMessages().add(rejected.getKey() + " : no " + (operationCategory == OperationCategoryEnum.CREDIT ? "payment" : "refund")
                        + " to reject");
            } else {
                applicable.put(rejected.getKey(), rejected.getValue());
                infos.setNbItemsOk(infos.getNbItemsOk() + 1);
            }
        }
        infos.setRejectedItems(applicable);
        return infos;
    }

    private DDRequestItem findItem(String reference) {
        try {
            return findById(Long.valueOf(reference));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
