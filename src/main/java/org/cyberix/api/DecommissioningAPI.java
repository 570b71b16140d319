/*
 * Checks whether a terminal, found by serial number, may be decommissioned for a given billing
 * account, and then either only reports the outcome (simulation) or carries it out through
 * DecommissioningService. Each failed check adds a FAIL message to one shared response DTO instead
 * of stopping, so the caller gets every reason at once. The response status starts as FAIL and
 * becomes SUCCESS only when no message was added. An unknown billing account throws, while an
 * unknown terminal returns the FAIL response early.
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

    private static final String THE_TERMINAL = "The terminal ";

    public TerminalDecommissioningResponseDTO decommissionTerminal(String serialNumber, String billingAccountCode, boolean isSimulation) throws IngenicoBusinessException {
        // An unknown billing account code throws an exception instead of producing a FAIL response
        // like the other checks.
        final BillingAccount billingAccount = billingAccountService.findByCode(billingAccountCode);
        if(billingAccount == null){
            throw new IngenicoBusinessException("Cannot find billingAccount with code {}", new String[]{billingAccountCode});
        }
        TerminalDecommissioningResponseDTO terminalDecommissioningResponseDTO = new TerminalDecommissioningResponseDTO();
        terminalDecommissioningResponseDTO.setSerialNumber(serialNumber);
        terminalDecommissioningResponseDTO.setMessageList(new ArrayList<>());
        // FAIL is the default status; only the two final branches set SUCCESS, and only when the
        // message list is still empty.
        terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.FAIL);
        final Terminal terminal = this.terminalService.findTerminalBySerialNumber(serialNumber);
        if(terminal == null) {
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " doesn't exist", ActionStatusEnum.FAIL));
            // Returns here because every later check dereferences the terminal.
            return terminalDecommissioningResponseDTO;
        }
        // A mismatch adds a FAIL message without returning, so the subscription and decommission
        // checks still run and add their own messages.
        if(!terminal.getBillingAccount().getCode().equals(billingAccountCode)) {
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " is not linked to billingAccount " + billingAccountCode, ActionStatusEnum.FAIL));
        }
        // The subscription qualifies when at least one service instance has code
        // PR_SELF_DECLARATION; the subscription code is set in both branches.
        if(terminal.getSubscription().getServiceInstances().stream().noneMatch(t->t.getCode().equals("PR_SELF_DECLARATION"))) {
            terminalDecommissioningResponseDTO.setSubscriptionCode(terminal.getSubscription().getCode());
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO("The subscription " + terminal.getSubscription().getCode() + " is not a self declaration subscription", ActionStatusEnum.FAIL));
        } else {
            terminalDecommissioningResponseDTO.setSubscriptionCode(terminal.getSubscription().getCode());
        }
        if(terminal.isDecommissioned()) {
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " is already decommissioned", ActionStatusEnum.FAIL));
        }
        // An empty message list is the pass condition: a terminal linked to the account, with the
        // self-declaration service instance and not yet decommissioned, gets one SUCCESS message
        // in simulation and nothing is changed.
        if(Boolean.TRUE.equals(isSimulation) && terminalDecommissioningResponseDTO.getMessageList().isEmpty()) {
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " can be decommissioned", ActionStatusEnum.SUCCESS));
            terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.SUCCESS);
        }
        if(Boolean.FALSE.equals(isSimulation) && terminalDecommissioningResponseDTO.getMessageList().isEmpty()) {
            // The service runs before the SUCCESS message is added, so if it throws, the caller
            // gets no success response.
            this.decommissioningService.decommissionTerminal(terminal);
            terminalDecommissioningResponseDTO.getMessageList().add(new MessageResponseDTO(THE_TERMINAL + serialNumber + " has been decommissioned", ActionStatusEnum.SUCCESS));
            terminalDecommissioningResponseDTO.setStatus(ActionStatusEnum.SUCCESS);
        }
        return terminalDecommissioningResponseDTO;
    }
}
