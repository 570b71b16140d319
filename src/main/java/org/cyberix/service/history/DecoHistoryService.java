/*
 * Stores decommissioning outcomes as DecommissioningHistory entities and reads them back as
 * HistoryItemResponseDTOs. The list-based create turns each terminal response into a DTO and
 * passes it to the DTO create. That method copies the fields onto a new entity and persists it
 * through the inherited entity create. Reading maps each entity back field by field.
 */
package org.cyberix.service.history;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.dto.history.HistoryItemResponseDTO;
import org.cyberix.dto.terminalDecommissioning.MessageResponseDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;
import org.cyberix.model.DecommissioningHistory;
import org.cyberix.service.base.PersistenceService;

/**
 * Keeps the decommissioning outcomes of each billing account.
 */
@Stateless
public class DecoHistoryService extends PersistenceService<DecommissioningHistory> {

    /**
     * Ordering by id as well breaks ties between entries with the same date.
     */
    private static final String FIND_BY_BILLING_ACCOUNT = "SELECT h FROM DecommissioningHistory h WHERE h.billingAccountCode = :billingAccountCode ORDER BY h.date, h.id";

    /**
     * The billing account's history, oldest first.
     */
    public List<HistoryItemResponseDTO> findDecommissioningHistoryByBillingAccount(String billingAccountCode) {
        // An unknown code gives an empty list. The chain of DTO setters relies on each setter
        // returning the DTO.
        return getEntityManager().createQuery(FIND_BY_BILLING_ACCOUNT, DecommissioningHistory.class)
                .setParameter("billingAccountCode", billingAccountCode).getResultList().stream()
                .map(h -> new HistoryItemResponseDTO().setBillingAccountCode(h.getBillingAccountCode()).setSerialNumber(h.getSerialNumber())
                        .setSubscriptionCode(h.getSubscriptionCode()).setStatus(h.getStatus()).setMessage(h.getMessage()).setDate(h.getDate()))
                .collect(Collectors.toList());
    }

    /**
     * The closing create(history) calls the inherited create, not this overload again, because its
     * argument is a DecommissioningHistory.
     */
    public void create(HistoryItemResponseDTO historyItemResponseDTO) {
        DecommissioningHistory history = new DecommissioningHistory();
        history.setBillingAccountCode(historyItemResponseDTO.getBillingAccountCode());
        history.setSerialNumber(historyItemResponseDTO.getSerialNumber());
        history.setSubscriptionCode(historyItemResponseDTO.getSubscriptionCode());
        history.setStatus(historyItemResponseDTO.getStatus());
        history.setMessage(historyItemResponseDTO.getMessage());
        // A DTO without a date is stamped with the current time.
        history.setDate(historyItemResponseDTO.getDate() == null ? new Date() : historyItemResponseDTO.getDate());
        create(history);
    }

    /**
     * One history item per terminal outcome, dated now, its messages joined.
     */
    public void create(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList, String billingAccountCode) {
        // The time is taken once, so every item of one batch gets the same timestamp.
        Date now = new Date();
        for (TerminalDecommissioningResponseDTO response : terminalDecommissioningResponseDTOList) {
            // A null status stays null rather than failing on name(). The messages are joined with
            // "; ", so a response with no messages gets an empty string.
            create(new HistoryItemResponseDTO().setBillingAccountCode(billingAccountCode).setSerialNumber(response.getSerialNumber())
                    .setSubscriptionCode(response.getSubscriptionCode()).setStatus(response.getStatus() == null ? null : response.getStatus().name())
                    .setMessage(response.getMessageList().stream().map(MessageResponseDTO::getMessage).collect(Collectors.joining("; ")))
                    .setDate(now));
        }
    }
}
