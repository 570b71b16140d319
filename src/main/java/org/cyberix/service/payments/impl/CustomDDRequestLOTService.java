package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.DDRequestLotOp;
import org.cyberix.service.base.PersistenceService;

/**
 * Creates {@link DDRequestLOT} whose file name carries a grouping suffix
 **/
@Stateless
public class CustomDDRequestLOTService extends PersistenceService<DDRequestLOT> {

    /**
     * Creates an empty lot for the builder; its file name is the builder code, the lot id and the
     * suffix, for example "SEPA_12_BELOW-LIMIT_EEA".
     */
    public DDRequestLOT createDDRequestLotByFilenameSuffix(DDRequestLotOp ddRequestLotOp, DDRequestBuilder ddRequestBuilder,
                                                          JobExecutionResultImpl result, String fileNameSuffix) {
        DDRequestLOT ddRequestLOT = new DDRequestLOT();
        ddRequestLOT.setDdRequestBuilder(ddRequestBuilder);
        create(ddRequestLOT);
        ddRequestLOT.setFileName(ddRequestBuilder.getCode() + CustomUnitDDRequestLOTService.SEPARATOR + ddRequestLOT.getId()
                + CustomUnitDDRequestLOTService.SEPARATOR + fileNameSuffix);
        if (result != null) {
            result.addReport("DDRequestLOT " + ddRequestLOT.getFileName() + " created");
        }
        return ddRequestLOT;
    }
}
