/*
 * Exposes the decommissioning history of a billing account and stores new history entries; lookup
 * and persistence are all delegated to DecoHistoryService.
 */
package org.cyberix.api;

import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.dto.history.HistoryItemResponseDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;
import org.cyberix.service.history.DecoHistoryService;

@Stateless
public class HistoryDecoApi extends BaseApi {

    @Inject
    private DecoHistoryService decoHistoryService;

    public List<HistoryItemResponseDTO> list(String billingAccountCode){
        // check parameters
        if (billingAccountCode == null) {
            missingParameters.add("billingAccountCode");
            handleMissingParameters();
        }
        return decoHistoryService.findDecommissioningHistoryByBillingAccount(billingAccountCode);
    }

    public void create(HistoryItemResponseDTO historyItemResponseDTO){
        decoHistoryService.create(historyItemResponseDTO);
    }

    /**
     * Stores a batch of decommissioning responses against one billing account in a single service
     * call.
     */
    public void create(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList, String billingAccountCode){
        decoHistoryService.create(terminalDecommissioningResponseDTOList, billingAccountCode);
    }
}
