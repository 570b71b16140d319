/*
 * Converts MessageFacture records between a DTO that holds the debut and fin bounds as yyyy-MM-dd
 * strings and an entity that holds them as LocalDate values, and turns MessageFactureImportError
 * records into their DTO. One shared formatter both parses and prints the two bounds, so the two
 * directions use the same layout. Creating an entity and updating one behave differently: the
 * update leaves the entity's id alone and clears any bound the DTO lacks, while creation copies
 * the id and leaves a missing bound unset.
 */
package org.cyberix.mapper;

import eec.epi.dto.messagefacture.MessageFactureDto;
import eec.epi.dto.messagefacture.MessageFactureImportErrorDto;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.cyberix.model.messagefacture.MessageFacture;
import org.cyberix.model.messagefacture.MessageFactureImportError;

public class MessageFactureMapperImpl implements MessageFactureMapper {

    /**
     * DateTimeFormatter is immutable and thread-safe, so this one instance can serve concurrent
     * calls. A debut or fin string in any other layout makes LocalDate.parse throw
     * DateTimeParseException, which aborts the conversion.
     */
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public MessageFacture toEntity(MessageFactureDto messageFactureDto) {
        // A null DTO gives a null entity rather than an empty one, so callers must handle null
        // themselves.
        if ( messageFactureDto == null ) {
            return null;
        }

        MessageFacture messageFacture = new MessageFacture();

        // A null bound is skipped rather than parsed, so the new entity's field stays unset.
        if ( messageFactureDto.getDebut() != null ) {
            messageFacture.setDebut(LocalDate.parse(messageFactureDto.getDebut(), this.dateFormatter));
        }
        if ( messageFactureDto.getFin() != null ) {
            messageFacture.setFin(LocalDate.parse(messageFactureDto.getFin(), this.dateFormatter));
        }
        // The create form copies the id, so a DTO that carries an id yields an entity with that
        // id. The update overload below does not copy it.
        messageFacture.setId( messageFactureDto.getId() );
        messageFacture.setIdMessage( messageFactureDto.getIdMessage() );
        messageFacture.setSourceMessage( messageFactureDto.getSourceMessage() );
        messageFacture.setPoliceCible( messageFactureDto.getPoliceCible() );
        messageFacture.setCodeClient( messageFactureDto.getCodeClient() );
        messageFacture.setTypeMessage( messageFactureDto.getTypeMessage() );
        messageFacture.setExploitation( messageFactureDto.getExploitation() );
        messageFacture.setTypeEnergie( messageFactureDto.getTypeEnergie() );
        messageFacture.setSensibiliteCoupure( messageFactureDto.getSensibiliteCoupure() );
        messageFacture.setBordereauPrefixe( messageFactureDto.getBordereauPrefixe() );
        messageFacture.setEmplacement( messageFactureDto.getEmplacement() );
        messageFacture.setLogo( messageFactureDto.getLogo() );
        messageFacture.setMessageComplet( messageFactureDto.getMessageComplet() );

        return messageFacture;
    }

    @Override
    public void toEntity(MessageFactureDto messageFactureDto, MessageFacture messageFacture) {
        // A null DTO leaves the target untouched. A non-null DTO requires a non-null target
        // entity, since every step writes to it.
        if ( messageFactureDto == null ) {
            return;
        }

        if ( messageFactureDto.getDebut() != null ) {
            messageFacture.setDebut(LocalDate.parse(messageFactureDto.getDebut(), this.dateFormatter));
        }
        else {
            // Unlike the create form, a missing bound here clears the stored date. Sending a DTO
            // without fin therefore erases an end date already saved on the entity.
            messageFacture.setDebut( null );
        }
        if ( messageFactureDto.getFin() != null ) {
            messageFacture.setFin(LocalDate.parse(messageFactureDto.getFin(), this.dateFormatter));
        }
        else {
            messageFacture.setFin( null );
        }
        // The id is not copied, so the entity keeps its own identity whatever id the DTO carries.
        messageFacture.setIdMessage( messageFactureDto.getIdMessage() );
        messageFacture.setSourceMessage( messageFactureDto.getSourceMessage() );
        messageFacture.setPoliceCible( messageFactureDto.getPoliceCible() );
        messageFacture.setCodeClient( messageFactureDto.getCodeClient() );
        messageFacture.setTypeMessage( messageFactureDto.getTypeMessage() );
        messageFacture.setExploitation( messageFactureDto.getExploitation() );
        messageFacture.setTypeEnergie( messageFactureDto.getTypeEnergie() );
        messageFacture.setSensibiliteCoupure( messageFactureDto.getSensibiliteCoupure() );
        messageFacture.setBordereauPrefixe( messageFactureDto.getBordereauPrefixe() );
        messageFacture.setEmplacement( messageFactureDto.getEmplacement() );
        messageFacture.setLogo( messageFactureDto.getLogo() );
        messageFacture.setMessageComplet( messageFactureDto.getMessageComplet() );
    }

    @Override
    public MessageFactureDto toDto(MessageFacture messageFacture) {
        if ( messageFacture == null ) {
            return null;
        }

        MessageFactureDto messageFactureDto = new MessageFactureDto();

        if ( messageFacture.getDebut() != null ) {
            // The same formatter prints the date back, so a well-formed debut string passed
            // through toEntity and then toDto comes back unchanged.
            messageFactureDto.setDebut(this.dateFormatter.format(messageFacture.getDebut()));
        }
        if ( messageFacture.getFin() != null ) {
            messageFactureDto.setFin(this.dateFormatter.format(messageFacture.getFin()));
        }
        messageFactureDto.setId( messageFacture.getId() );
        messageFactureDto.setIdMessage( messageFacture.getIdMessage() );
        messageFactureDto.setSourceMessage( messageFacture.getSourceMessage() );
        messageFactureDto.setPoliceCible( messageFacture.getPoliceCible() );
        messageFactureDto.setCodeClient( messageFacture.getCodeClient() );
        messageFactureDto.setTypeMessage( messageFacture.getTypeMessage() );
        messageFactureDto.setExploitation( messageFacture.getExploitation() );
        messageFactureDto.setTypeEnergie( messageFacture.getTypeEnergie() );
        messageFactureDto.setSensibiliteCoupure( messageFacture.getSensibiliteCoupure() );
        messageFactureDto.setBordereauPrefixe( messageFacture.getBordereauPrefixe() );
        messageFactureDto.setEmplacement( messageFacture.getEmplacement() );
        messageFactureDto.setLogo( messageFacture.getLogo() );
        messageFactureDto.setMessageComplet( messageFacture.getMessageComplet() );

        return messageFactureDto;
    }

    @Override
    public MessageFactureImportErrorDto toDto(MessageFactureImportError messageFactureImportError) {
        // Builds the DTO through its four-argument constructor, so the locals must be passed in
        // id, idMessage, error, date order. A null date stays null instead of being converted with
        // toInstant.
        if ( messageFactureImportError == null ) {
            return null;
        }

        Long id = null;
        String idMessage = null;
        String error = null;
        Instant date = null;

        id = messageFactureImportError.getId();
        idMessage = messageFactureImportError.getIdMessage();
        error = messageFactureImportError.getError();
        if ( messageFactureImportError.getDate() != null ) {
            date = messageFactureImportError.getDate().toInstant();
        }

        MessageFactureImportErrorDto messageFactureImportErrorDto = new MessageFactureImportErrorDto( id, idMessage, error, date );

        return messageFactureImportErrorDto;
    }
}
