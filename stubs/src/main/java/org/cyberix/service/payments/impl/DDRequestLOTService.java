/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.sepa.DDRejectFileInfos;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.service.base.PersistenceService;

/** Direct debit lots. */
@Stateless
public class DDRequestLOTService extends PersistenceService<DDRequestLOT> {

    /**
     * Marks the requests a reject file rejects with the reason code: every request of the lot when the
     * whole lot file was rejected, else the listed ones.
     */
    public void processRejectFile(DDRejectFileInfos ddRejectFileInfos, JobExecutionResultImpl result) {
        DDRequestLOT lot = findById(ddRejectFileInfos.getDdRequestLotId());
        if (lot == null) {
            throw new BusinessException("DDRequestLOT " + ddRejectFileInfos.getDdRequestLotId() + " not found");
        }
        if (ddRejectFileInfos.isTheDDRequestFileWasRejected()) {
            for (DDRequestItem item : lot.getDdrequestItems()) {
                item.setRejectedCause(ddRejectFileInfos.getReturnStatusCode());
            }
            return;
        }
        for (Map.Entry<String, String> rejected : ddRejectFileInfos.getRejectedItems().entrySet()) {
            DDRequestItem item = getEntityManager().find(DDRequestItem.class, Long.valueOf(rejected.getKey()));
            if (item == null || item.getDdRequestLOT() == null || !lot.getId().equals(item.getDdRequestLOT().getId())) {
                throw new BusinessException("DDRequestItem " + rejected.getKey() + " is not in lot " + lot.getId());
            }
            item.setRejectedCause(rejected.getValue());
        }
    }
}
