/*
 * Imports invoice messages keyed by idMessage, and records each failing message as an import error
 * row instead of aborting the batch. The batch import clears earlier errors for the batch's ids
 * and loads the stored messages grouped by idMessage. It then validates each dto and either saves
 * it or queues its stored rows for removal; removals and error inserts run after the loop. The
 * class extends the message repository, so create, update, remove and the find methods act on the
 * message table.
 */
package org.cyberix.service;

import eec.epi.dto.messagefacture.MessageFactureDto;
import eec.epi.dto.messagefacture.MessageFactureImportErrorDto;
import eec.epi.validator.ValidatorUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;

import org.mapstruct.factory.Mappers;
import org.cyberix.mapper.MessageFactureMapper;
import org.cyberix.model.messagefacture.MessageFacture;
import org.cyberix.model.messagefacture.MessageFactureImportError;
import org.cyberix.repository.MessageFactureImportErrorRepository;
import org.cyberix.repository.MessageFactureRepository;

@Stateless
public class EpiMessageFactureService extends MessageFactureRepository {

    @Inject
    MessageFactureImportErrorRepository errorRepository;

    @Inject
    ValidatorUtils<MessageFactureDto> validator;

    /**
     * The mapper comes from the MapStruct factory rather than injection.
     */
    MessageFactureMapper mapper = Mappers.getMapper(MessageFactureMapper.class);

    public List<MessageFactureDto> importMessageFactureList(List<MessageFactureDto> messageFactureDtos) {
        List<MessageFactureImportError> errorsToInsert = new ArrayList<>();
        List<MessageFactureDto> importedMessageFactureDtos = new ArrayList<>();

        // collect the distinct non-null idMessages of the dtos
        Set<String> idMessages = messageFactureDtos.stream().map(MessageFactureDto::getIdMessage).filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        // Clearing old errors first means that an idMessage whose dtos all succeed keeps no stale
        // error. Dtos with a null idMessage are left out of this clearing.
        errorRepository.removeByIdMessages(idMessages);
        // Sorting by id before grouping makes the first element of each list the lowest id, which
        // is the row updated at 74. This matches the min used in the single import.
        Map<String, List<MessageFacture>> messagesByIdMessage = findMessageFactureByIds(idMessages).stream()
                .sorted(Comparator.comparing(MessageFacture::getId))
                .collect(Collectors.groupingBy(MessageFacture::getIdMessage, HashMap::new, Collectors.toList()));

        // store ids that need to be removed
        Set<Long> idsToRemove = new HashSet<>();

        for (MessageFactureDto dto : messageFactureDtos) {
            try {
                // A validation failure records an error and skips the dto without throwing.
                Optional<String> validationErrors = validator.validate(dto);
                if (validationErrors.isPresent()) {
                    errorsToInsert.add(createNewMessageFactureImportError(dto.getIdMessage(), validationErrors.get()));
                } else {
                    if (isDeleted(dto)) {
                        // if deleted, we won't try to save, just delete from db
                        List<MessageFacture> existing = messagesByIdMessage.remove(dto.getIdMessage());
                        if (existing != null) {
                            existing.forEach(messageFacture -> idsToRemove.add(messageFacture.getId()));
                        }
                        // removal from db is done after everything else is processed
                        importedMessageFactureDtos.add(dto);
                    } else {
                        List<MessageFacture> existing = messagesByIdMessage.get(dto.getIdMessage());
                        MessageFacture saved = saveMessageFacture(dto, existing == null ? null : existing.get(0));
                        if (existing == null) {
                            // no stored message for this idMessage yet: register the newly created one
                            messagesByIdMessage.put(dto.getIdMessage(), new ArrayList<>(List.of(saved)));
                        }
                        importedMessageFactureDtos.add(mapper.toDto(saved));
                    }
                }
            } catch (EJBException e) {
                // The cause's message is preferred because the container wraps the real failure in
                // EJBException.
                errorsToInsert.add(createNewMessageFactureImportError(dto.getIdMessage(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            } catch (Exception e) {
                errorsToInsert.add(createNewMessageFactureImportError(dto.getIdMessage(), e.getMessage()));
            }

        }

        if (!idsToRemove.isEmpty()) {
            remove(idsToRemove);
        }
        // Errors are persisted last, one create per failed dto.
        errorsToInsert.forEach(e -> errorRepository.create(e));
        return importedMessageFactureDtos;
    }

    public MessageFactureDto importMessageFacture(MessageFactureDto dto) {
        // Unlike the batch import, this method records no error rows, so exceptions reach the
        // caller.
        List<MessageFacture> existing = findMessageFactureByIds(List.of(dto.getIdMessage()));
        if (isDeleted(dto)) {
            if (!existing.isEmpty()) {
                remove(existing.stream().map(MessageFacture::getId).collect(Collectors.toSet()));
            }
            return dto;
        } else {
            MessageFacture current = existing.stream().min(Comparator.comparing(MessageFacture::getId)).orElse(null);
            return mapper.toDto(saveMessageFacture(dto, current));
        }
    }

    private static boolean isDeleted(MessageFactureDto dto) {
        // The literal comes first, so a null etat counts as not deleted.
        return "X".equals(dto.getEtat());
    }

    /**
     * The dto is mapped to a fresh entity, which is persisted when nothing is stored. If it equals
     * the stored row, no write occurs. Otherwise the dto is copied onto the stored entity, which
     * is then updated.
     */
    private MessageFacture saveMessageFacture(MessageFactureDto dto, MessageFacture current) {
        MessageFacture messageFacture = mapper.toEntity(dto);
        if (current == null) {
            create(messageFacture);
            return messageFacture;
        } else if (current.equals(messageFacture)) {
            return current;
        } else {
            mapper.toEntity(dto, current);
            update(current);
            return current;
        }
    }

    public List<MessageFactureDto> getList() {
        List<MessageFacture> messageFactureList = findAll();
        return messageFactureList.stream()
                .map(mapper::toDto)
                .collect(Collectors.toList());
    }

    public MessageFactureDto getById(Long id) {
        MessageFacture messageFacture = findById(id);
        // A missing id yields null here, while deleteMessageFacture throws
        // EntityNotFoundException.
        if (messageFacture == null) {
            return null;
        }
        return mapper.toDto(messageFacture);
    }

    public List<MessageFactureImportErrorDto> getAllMessageFactureErrors() {
        return errorRepository.findAll().stream().map(mapper::toDto).collect(Collectors.toList());
    }

    /**
     * The error is stamped with the time it was built, not the time the dto was received.
     */
    private MessageFactureImportError createNewMessageFactureImportError(String idMessage, String error) {
        return MessageFactureImportError.builder()
                .idMessage(idMessage)
                .error(error)
                .date(new Date())
                .build();
    }

    public void deleteMessageFacture(Long id) {
        MessageFacture messageFacture = findById(id);
        if (messageFacture == null) {
            throw new EntityNotFoundException();
        }
        remove(messageFacture);
    }

}
