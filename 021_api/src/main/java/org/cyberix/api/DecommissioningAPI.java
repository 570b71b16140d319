/*
 * Checks whether a terminal, found by serial number, may be decommissioned for a billing account,
 * and either only reports the result (simulation) or decommissions it through the decommissioning
 * service. An unknown billing account throws a business exception. Every other failed rule adds a
 * FAIL message to the returned response instead of throwing. The action runs only while the
 * message list is still empty, so the list also records whether the checks passed.
 */
package org.cyberix.api;

import java.util.ArrayList;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.dto.terminalDecommissioning.MessageResponseDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.decommissioning.DecommissioningService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class DecommissioningAPI extends BaseApi {

    @Inject
    private DecommissioningService decommissioningService;

    @Inject
    private TerminalService terminalService;

    @Inject
    private BillingAccountService billingAccountService;

    /**
     * Shared prefix so the terminal messages read "The terminal <serial> ...".
     */
    private static final String THE_TERMINAL = "The terminal ";

    public TerminalDecommissioningResponseDTO decommissionTerminal(String serialNumber, String billingAccountCode, boolean isSimulation){

        BillingAccount billingAccount = billingAccountService.findByCode(billingAccountCode);

        if(billingAccount == null) {
            throw new IngenicoBusinessException("Cannot find billingAccount with code {}", new String[] { billingAccountCode });
        }
        // The response starts as FAIL with an empty list, and only the two final branches switch
        // it to SUCCESS, so an early return or any collected message leaves it FAIL.
        TerminalDecommissioningResponseDTO terminalDecommissioningResponseDTO = new TerminalDecommissioningResponseDTO();
        terminalDecommissioningResponseDTO.setSerialNumber(serialNumber);
        terminalDecommissioningResponseDTO.setMessageList(new ArrayList<>());
        terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.FAIL);

        Terminal terminal = terminalService.findTerminalBySerialNumber(serialNumber);
        if(terminal == null){
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " doesn't exist", ActionStatusEnum.FAIL));
            return terminalDecommissioningResponseDTO;
        }
        // A mismatch does not return, so the later checks still run, the caller sees every failed
        // rule together, and the non-empty list blocks both final branches.
        if(!terminal.getBillingAccount().getCode().equals(billingAccountCode)){
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " is not linked to billingAccount " + billingAccountCode, ActionStatusEnum.FAIL));
        }
        // The subscription counts as self declaration when any of its service instances has code
        // PR_SELF_DECLARATION; both branches fill in the subscription code.
        if(terminal.getSubscription().getServiceInstances().stream().noneMatch(t -> t.getCode().equals("PR_SELF_DECLARATION"))){
            terminalDecommissioningResponseDTO.setSubscriptionCode(terminal.getSubscription().getCode());
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO("The subscription " + terminal.getSubscription().getCode() + " is not a self declaration subscription", ActionStatusEnum.FAIL));
        } else {
            terminalDecommissioningResponseDTO.setSubscriptionCode(terminal.getSubscription().getCode());
        }
        if(terminal.isDecommissioned()){
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " is already decommissioned",  ActionStatusEnum.FAIL));
        }
        // Example: a linked, self declaration, not yet decommissioned terminal with isSimulation
        // true gets one SUCCESS message and nothing changes; with false the service runs and the
        // terminal is reported decommissioned.
        if(Boolean.TRUE.equals(isSimulation) && terminalDecommissioningResponseDTO.getMessageList().isEmpty()){
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " can be decommissioned",  ActionStatusEnum.SUCCESS));
            terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.SUCCESS);
        }
        if(Boolean.FALSE.equals(isSimulation) && terminalDecommissioningResponseDTO.getMessageList().isEmpty()){
            decommissioningService.decommissionTerminal(terminal);
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " has been decommissioned",  ActionStatusEnum.SUCCESS));
            terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.SUCCESS);
        }
        return terminalDecommissioningResponseDTO;
    }
}
