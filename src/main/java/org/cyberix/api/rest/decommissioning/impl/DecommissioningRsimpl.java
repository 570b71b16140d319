/*
 * Handles a REST request to decommission terminals. Each distinct serial number in the request is
 * passed, with the billing account code and a simulation flag, to the decommissioning API. The
 * per-terminal responses are collected in request order. For non-simulated runs the whole list is
 * written to history once, and the list is then returned.
 */
package org.cyberix.api.rest.decommissioning.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.DecommissioningAPI;
import org.cyberix.api.HistoryDecoApi;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.decommissioning.DecommissioningRs;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningRequestDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;

@Interceptors({ WsRestApiInterceptor.class})
@RequestScoped
public class DecommissioningRsimpl extends BaseRs implements DecommissioningRs {

    @Inject
    private DecommissioningAPI decommissioningAPI;
    @Inject
    private HistoryDecoApi historyDecoApi;

    @Override
    public List<TerminalDecommissioningResponseDTO> decommissionTerminals(TerminalDecommissioningRequestDTO terminalDecommissioningRequestDTO) {
        List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList = new ArrayList<>();
        String billingAccountCode = terminalDecommissioningRequestDTO.getBillingAccountCode();
        // Case-insensitive match on the text flag: "TRUE" or "True" give true, while any other
        // text, such as "yes", gives false.
        boolean isSimulation = terminalDecommissioningRequestDTO.getIsSimulation().toLowerCase(Locale.ROOT).equals("true");
        // Duplicates are dropped and first-seen order is kept, so [A, B, A] makes two calls, A
        // then B, and yields two responses.
        for (String serialNumber : terminalDecommissioningRequestDTO.getTerminalSerialNumberList().stream().distinct().collect(Collectors.toList())) {
            terminalDecommissioningResponseDTOList.add(decommissioningAPI.decommissionTerminal(serialNumber, billingAccountCode, isSimulation));
        }
        // Simulated runs leave no history; real runs record it once for the batch, after every
        // terminal was processed.
        if (!isSimulation) {
            historyDecoApi.create(terminalDecommissioningResponseDTOList, billingAccountCode);
        }
        return terminalDecommissioningResponseDTOList;
    }
}
